/*
 * Wraps a LinkedHashMap in synchronized methods so each call sees a consistent map. Every
 * insertion goes through put, including the ones intern makes, so the max limit is enforced in one
 * place. keys, values and entries copy the contents under the lock, so callers can walk them while
 * other threads keep changing the map.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from String keys that keeps insertion order and is safe for concurrent use. With setMax,
 * the oldest entries are dropped once the map grows beyond the limit. Enumerations walk a snapshot.
 */
public class StringKeyLinkedMap<V> {
	private LinkedHashMap<String, V> map;
	private int max;

	public StringKeyLinkedMap() {
		this(16, 0.75f);
	}

	public StringKeyLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<String, V>(initCapacity, loadFactor);
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Makes the value that intern stores for a missing key.
	 */
	protected V create(String key) {
		return null;
	}

	/**
	 * A key stored with a null value counts as missing here, so create runs again for it. The new
	 * value goes through put, so it can push out the oldest entry.
	 */
	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			put(key, v);
		}
		return v;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	/**
	 * Removes keys from the head of insertion order until the size is back to max; e.g. with max
	 * 3, a fourth distinct key gives n = 1 and drops the first key. A max of 0 or less leaves the
	 * map unbounded. Replacing an existing key keeps its old position.
	 */
	public synchronized V put(String key, V value) {
		V old = map.put(key, value);
		Iterator<String> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old;
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized String[] keyArray() {
		return map.keySet().toArray(new String[map.size()]);
	}

	/**
	 * Copying the keys under the lock keeps the returned enumeration from seeing later puts or
	 * failing on them.
	 */
	public synchronized StringEnumer keys() {
		return StringEnumer.of(new ArrayList<String>(map.keySet()));
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	/**
	 * Each pair is copied into its own entry object, so the list stays fixed after the lock is
	 * released.
	 */
	public synchronized Enumeration<StringKeyLinkedEntry<V>> entries() {
		ArrayList<StringKeyLinkedEntry<V>> list = new ArrayList<StringKeyLinkedEntry<V>>(map.size());
		for (Map.Entry<String, V> e : map.entrySet()) {
			list.add(new StringKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		}
		return Collections.enumeration(list);
	}

	public static class StringKeyLinkedEntry<V> {
		private String key;
		private V value;

		StringKeyLinkedEntry(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
