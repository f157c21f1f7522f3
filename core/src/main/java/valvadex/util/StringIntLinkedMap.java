package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from String keys to int values that keeps insertion order and is safe for concurrent use; a
 * missing key reads as 0. With setMax, the oldest entries are dropped beyond the limit.
 */
public class StringIntLinkedMap {
	private LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
	private int max;

	public StringIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized int put(String key, int value) {
		Integer old = map.put(key, value);
		Iterator<String> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old == null ? 0 : old;
	}

	/**
	 * Adds to the value of the key and returns the sum.
	 */
	public synchronized int add(String key, int value) {
		int v = get(key) + value;
		put(key, v);
		return v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized String[] keyArray() {
		return map.keySet().toArray(new String[map.size()]);
	}

	/**
	 * Reorders the entries by the comparator.
	 */
	public synchronized void sort(Comparator<StringIntLinkedEntry> c) {
		ArrayList<StringIntLinkedEntry> list = new ArrayList<StringIntLinkedEntry>(map.size());
		for (Map.Entry<String, Integer> e : map.entrySet()) {
			list.add(new StringIntLinkedEntry(e.getKey(), e.getValue()));
		}
		Collections.sort(list, c);
		map.clear();
		for (StringIntLinkedEntry e : list) {
			map.put(e.key, e.value);
		}
	}

	public static class StringIntLinkedEntry {
		private String key;
		private int value;

		StringIntLinkedEntry(String key, int value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}
	}
}
