/*
 * Exercises the util containers: bounded linked maps and sets that evict their oldest entry once
 * past their maximum, an int set, a path tree with wildcard segments, and the HyperLogLog
 * distinct-count estimate.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

import valvadex.util.cardinality.HyperLogLog;

public class CollectionsTest {

	/**
	 * Concatenates the enumerated int keys in order, so keys 2, 3 and 4 read as "234".
	 */
	private static String keys(IntEnumer en) {
		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements())
			sb.append(en.nextInt());
		return sb.toString();
	}

	@Test
	public void boundedMapsEvictInInsertionOrder() {
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>().setMax(3);
		for (int i = 1; i <= 4; i++)
			m.put(i, "v" + i);
		assertEquals("234", keys(m.keys()));
		// Putting an existing key keeps its place, so 2 stays oldest and adding 5 evicts it,
		// leaving 345.
		m.put(2, "x");
		m.put(5, "v5");
		assertEquals("345", keys(m.keys()));
		// putLast moves 3 behind 5, giving 4, 5, 3, so adding 6 evicts 4.
		m.putLast(3, "y");
		m.put(6, "v6");
		assertEquals("536", keys(m.keys()));

		LongLongLinkedMap users = new LongLongLinkedMap(11, 1f).setMax(2);
		users.put(1, 10);
		users.put(2, 20);
		users.putLast(1, 30);
		users.put(3, 40);
		// Removing each key while enumerating must still leave the map empty.
		Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries();
		while (en.hasMoreElements())
			users.remove(en.nextElement().getKey());
		assertEquals(0, users.size());

		LongLinkedSet occur = new LongLinkedSet().setMax(2);
		occur.put(100);
		occur.put(200);
		occur.put(300);
		assertFalse(occur.contains(100));
		assertEquals(200, occur.getFirst());
	}

	@Test
	public void lookups() {
		IntSet set = new IntSet();
		set.putStrHash("Lorg/Anno;");
		assertTrue(set.contains("Lorg/Anno;".hashCode()));

		PathTree<String> tree = new PathTree<String>();
		tree.insert(new String[] { "user", "*" }, "/user/{id}");
		tree.insert(new String[] { "user", "me" }, "/user/me");
		assertEquals("/user/{id}", tree.find("/user/7"));
		assertEquals("/user/me", tree.find("/user/me"));
		assertNull(tree.find("/user/7/detail"));
	}

	@Test
	public void hyperLogLogEstimatesDistinctCount() {
		HyperLogLog hll = new HyperLogLog();
		assertEquals(0, hll.cardinality());
		// Every value is offered twice, so duplicates must not lift the estimate beyond 10000 give
		// or take 300.
		for (int k = 0; k < 2; k++)
			for (long i = 1; i <= 10000; i++)
				hll.offer(i * 7919);
		assertEquals(10000, hll.cardinality(), 300);
	}
}
