package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from long keys that keeps insertion order and is safe for concurrent use. With setMax, the
 * oldest entries are dropped once the map grows beyond the limit. Enumerations walk a snapshot.
 */
public class LongKeyLinkedMap<V> {
	private LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>();
	private int max;

	public LongKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Makes the value that intern stores for a missing key.
	 */
	protected V create(long key) {
		return null;
	}

	public synchronized V intern(long key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			put(key, v);
		}
		return v;
	}

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		V old = map.put(key, value);
		Iterator<Long> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized LongEnumer keys() {
		return LongEnumer.of(new ArrayList<Long>(map.keySet()));
	}

	/**
	 * Reorders the entries by the comparator.
	 */
	public synchronized void sort(Comparator<LongKeyLinkedEntry<V>> c) {
		ArrayList<LongKeyLinkedEntry<V>> list = new ArrayList<LongKeyLinkedEntry<V>>(map.size());
		for (Map.Entry<Long, V> e : map.entrySet()) {
			list.add(new LongKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		}
		Collections.sort(list, c);
		map.clear();
		for (LongKeyLinkedEntry<V> e : list) {
			map.put(e.key, e.value);
		}
	}

	public static class LongKeyLinkedEntry<V> {
		private long key;
		private V value;

		LongKeyLinkedEntry(long key, V value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
