/*
 * Checks that a MapValue survives a write through DataOutputX and a read through DataInputX with
 * its text form and key order kept. The map holds lists, an IntMapValue, texts, numbers, booleans,
 * doubles and a null list element. A second test checks that internList returns the existing list,
 * while newList puts a fresh empty one in its place.
 */
package valvadex.lang.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ValueTest {

	@Test
	public void mapOfListsRoundTrips() {
		MapValue m = new MapValue();
		m.newList("key").add("a").add("").add(-5L);
		m.newList("value").add(Long.MAX_VALUE).add(new BooleanValue(true)).add(new DoubleValue(0.25)).add((Value) null);
		m.put("n", 3).put("t", "x");
		IntMapValue im = new IntMapValue().put(-9, "nine");
		m.put("im", im);

		Value v = new DataInputX(new DataOutputX().writeValue(m).toByteArray()).readValue();
		assertTrue(v instanceof MapValue);
		MapValue c = (MapValue) v;
		assertEquals(m.toString(), c.toString());
		// The expected text lists the keys in the order they were put, and the empty string shows
		// as nothing between two commas.
		assertEquals("{key=[a, , -5], value=[9223372036854775807, true, 0.25, null], n=3, t=x, im={-9=nine}}", c.toString());
		ListValue key = (ListValue) c.get("key");
		assertEquals("a", key.getString(0));
		assertEquals(3, c.getLong("n"));
		assertEquals("nine", ((IntMapValue) c.get("im")).getText(-9));
	}

	@Test
	public void internListReusesAndNewListReplaces() {
		MapValue m = new MapValue();
		ListValue a = m.newList("k").add(1);
		assertSame(a, m.internList("k"));
		ListValue b = m.newList("k");
		assertEquals(0, b.size());
		assertSame(b, m.get("k"));
	}
}
