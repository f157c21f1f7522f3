package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set that keeps insertion order and is safe for concurrent use. With setMax, the oldest values
 * are dropped once the set grows beyond the limit.
 */
public class LinkedSet<V> {
	private LinkedHashSet<V> set = new LinkedHashSet<V>();
	private int max;

	public LinkedSet<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean put(V value) {
		boolean added = set.add(value);
		Iterator<V> it = set.iterator();
		for (int n = set.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return added;
	}

	public synchronized boolean contains(V value) {
		return set.contains(value);
	}

	public synchronized int size() {
		return set.size();
	}

	/**
	 * Copies the values in order into the array, or into a new one when it is too small.
	 */
	public synchronized V[] getArray(V[] arr) {
		return set.toArray(arr);
	}
}
