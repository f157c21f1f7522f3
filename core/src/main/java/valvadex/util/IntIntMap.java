package valvadex.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map from int keys to int values, safe for concurrent use; a missing key reads as 0.
 */
public class IntIntMap {
	private HashMap<Integer, Integer> map;

	public IntIntMap(int initCapacity, float loadFactor) {
		map = new HashMap<Integer, Integer>(initCapacity, loadFactor);
	}

	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	/**
	 * Adds to the value of the key and returns the sum.
	 */
	public synchronized int add(int key, int value) {
		int v = get(key) + value;
		map.put(key, v);
		return v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized IntEnumer keys() {
		return IntEnumer.of(new ArrayList<Integer>(map.keySet()));
	}
}
