package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from int keys that keeps insertion order and is safe for concurrent use. With setMax, the
 * oldest entries are dropped once the map grows beyond the limit. Enumerations walk a snapshot.
 */
public class IntKeyLinkedMap<V> {
	private LinkedHashMap<Integer, V> map;
	private int max;

	public IntKeyLinkedMap() {
		this(16, 0.75f);
	}

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<Integer, V>(initCapacity, loadFactor);
	}

	public IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Makes the value that intern stores for a missing key.
	 */
	protected V create(int key) {
		return null;
	}

	public synchronized V intern(int key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			put(key, v);
		}
		return v;
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V put(int key, V value) {
		V old = map.put(key, value);
		Iterator<Integer> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old;
	}

	/**
	 * Puts the entry at the end of the order, also when the key is already there.
	 */
	public synchronized V putLast(int key, V value) {
		V old = map.remove(key);
		put(key, value);
		return old;
	}

	public synchronized V removeFirst() {
		Iterator<V> it = map.values().iterator();
		if (it.hasNext() == false)
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized IntEnumer keys() {
		return IntEnumer.of(new ArrayList<Integer>(map.keySet()));
	}

	public synchronized Enumeration<IntKeyLinkedEntry<V>> entries() {
		ArrayList<IntKeyLinkedEntry<V>> list = new ArrayList<IntKeyLinkedEntry<V>>(map.size());
		for (Map.Entry<Integer, V> e : map.entrySet()) {
			list.add(new IntKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		}
		return Collections.enumeration(list);
	}

	public static class IntKeyLinkedEntry<V> {
		private int key;
		private V value;

		IntKeyLinkedEntry(int key, V value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
