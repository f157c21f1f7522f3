/*
 * Pins the matching rules of StrMatch, with a star at the start, end, both ends or middle of a
 * pattern. It also pins the Hexa32 round trip of longs, including negatives and the extremes.
 * Last, it pins ParamText's extraction and substitution of keys between its open and close marks.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StrMatchHexa32ParamTextTest {

	@Test
	public void strMatchPatterns() {
		assertTrue(new StrMatch("com/a/B").include("com/a/B"));
		assertFalse(new StrMatch("com/a/B").include("com/a/BC"));
		assertTrue(new StrMatch("com/a/*").include("com/a/B"));
		assertFalse(new StrMatch("com/a/*").include("com/b/A"));
		assertTrue(new StrMatch("*Service").include("OrderService"));
		assertFalse(new StrMatch("*Service").include("ServiceImpl"));
		assertTrue(new StrMatch("*pool*").include("http-pool-1"));
		assertFalse(new StrMatch("*pool*").include("http-1"));
		assertTrue(new StrMatch("a*b").include("axxb"));
		assertTrue(new StrMatch("a*b").include("ab"));
		// With a middle star both ends must fit without overlapping, and "aba" holds "ab" and "ba"
		// only by sharing the b.
		assertFalse(new StrMatch("ab*ba").include("aba"));
		assertFalse(new StrMatch("a*b*c").include("acb"));
		assertTrue(new StrMatch("*").include(""));
	}

	@Test
	public void hexa32RoundTrip() {
		long[] ids = { 0, 1, 31, 32, -1, Long.MIN_VALUE, Long.MAX_VALUE, -123456789012345L };
		for (long id : ids) {
			assertEquals(id, Hexa32.toLong32(Hexa32.toString32(id)));
		}
		// 32 reads as "10", so the digits are base 32.
		assertEquals("10", Hexa32.toString32(32));
		assertEquals(-5, (int) Hexa32.toLong32(Hexa32.toString32(-5)));
	}

	@Test(expected = NumberFormatException.class)
	public void hexa32RejectsOtherText() {
		Hexa32.toLong32("xyz");
	}

	@Test
	public void paramTextSubstitution() {
		// The trailing unclosed open mark is no key and stays as text, as does {port}, which has
		// no value in the map.
		ParamText p = new ParamText("{type}-{ip0}_{port}{", "{", "}");
		assertEquals(Arrays.asList("type", "ip0", "port"), p.getKeyList());
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", "tomcat");
		m.put("ip0", "10");
		assertEquals("tomcat-10_{port}{", p.getText(m));
		assertEquals("plain", new ParamText("plain", "${", "}").getText(m));
	}
}
