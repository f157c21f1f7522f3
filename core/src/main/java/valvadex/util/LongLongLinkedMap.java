package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from long keys to long values that keeps insertion order and is safe for concurrent use; a
 * missing key reads as 0. With setMax, the oldest entries are dropped beyond the limit.
 * Enumerations walk a snapshot.
 */
public class LongLongLinkedMap {
	private LinkedHashMap<Long, Long> map;
	private int max;

	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<Long, Long>(initCapacity, loadFactor);
	}

	public LongLongLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized long put(long key, long value) {
		Long old = map.put(key, value);
		Iterator<Long> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old == null ? 0 : old;
	}

	/**
	 * Puts the entry at the end of the order, also when the key is already there.
	 */
	public synchronized long putLast(long key, long value) {
		long old = remove(key);
		put(key, value);
		return old;
	}

	public synchronized long remove(long key) {
		Long v = map.remove(key);
		return v == null ? 0 : v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration<LongLongLinkedEntry> entries() {
		ArrayList<LongLongLinkedEntry> list = new ArrayList<LongLongLinkedEntry>(map.size());
		for (Map.Entry<Long, Long> e : map.entrySet()) {
			list.add(new LongLongLinkedEntry(e.getKey(), e.getValue()));
		}
		return Collections.enumeration(list);
	}

	public static class LongLongLinkedEntry {
		private long key;
		private long value;

		LongLongLinkedEntry(long key, long value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public long getValue() {
			return value;
		}
	}
}
