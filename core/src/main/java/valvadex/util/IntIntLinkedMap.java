package valvadex.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map from int keys to int values that keeps insertion order and is safe for concurrent use; a
 * missing key reads as 0. With setMax, the oldest entries are dropped beyond the limit.
 */
public class IntIntLinkedMap {
	private LinkedHashMap<Integer, Integer> map;
	private int max;

	public IntIntLinkedMap() {
		this(16, 0.75f);
	}

	public IntIntLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedHashMap<Integer, Integer>(initCapacity, loadFactor);
	}

	public IntIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized int put(int key, int value) {
		Integer old = map.put(key, value);
		Iterator<Integer> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old == null ? 0 : old;
	}

	/**
	 * Adds to the value of the key and returns the sum.
	 */
	public synchronized int add(int key, int value) {
		int v = get(key) + value;
		put(key, v);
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
}
