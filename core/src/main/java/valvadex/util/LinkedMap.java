/*
 * Keeps an insertion-ordered map behind methods that lock the instance. put trims the oldest
 * entries whenever a positive max is set. intern fills missing keys through the overridable
 * create. keys, values and entries copy the contents while holding the lock and enumerate those
 * copies, so callers can walk them while other threads change the map.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps insertion order and is safe for concurrent use. With setMax, the oldest entries
 * are dropped once the map grows beyond the limit. Enumerations walk a snapshot.
 */
public class LinkedMap<K, V> {
	private LinkedHashMap<K, V> map;
	/**
	 * A value of 0 or less means no limit, because the trimming loop in put only runs while max >
	 * 0.
	 */
	private int max;

	public LinkedMap() {
		this(16, 0.75f);
	}

	public LinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<K, V>(initCapacity, loadFactor);
	}

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Makes the value that intern stores for a missing key.
	 */
	protected V create(K key) {
		return null;
	}

	public synchronized V intern(K key) {
		V v = map.get(key);
		// A key that is present but mapped to null also counts as missing here. With the default
		// create, null is stored and returned.
		if (v == null) {
			v = create(key);
			put(key, v);
		}
		return v;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized V put(K key, V value) {
		V old = map.put(key, value);
		Iterator<K> it = map.keySet().iterator();
		// For example, with max 3 a fourth distinct key gives n = 1, and the first key in
		// iteration order is removed. Putting an existing key again keeps its position, because
		// LinkedHashMap insertion order ignores re-insertion.
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old;
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized Enumeration<K> keys() {
		return Collections.enumeration(new ArrayList<K>(map.keySet()));
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}

	public synchronized Enumeration<LinkedEntry<K, V>> entries() {
		ArrayList<LinkedEntry<K, V>> list = new ArrayList<LinkedEntry<K, V>>(map.size());
		for (Map.Entry<K, V> e : map.entrySet()) {
			list.add(new LinkedEntry<K, V>(e.getKey(), e.getValue()));
		}
		return Collections.enumeration(list);
	}

	public static class LinkedEntry<K, V> {
		private K key;
		private V value;

		LinkedEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
