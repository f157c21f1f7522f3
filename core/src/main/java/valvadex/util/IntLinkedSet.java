package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set of int values that keeps insertion order and is safe for concurrent use. With setMax, the
 * oldest values are dropped once the set grows beyond the limit.
 */
public class IntLinkedSet {
	private LinkedHashSet<Integer> set;
	private int max;

	public IntLinkedSet() {
		this(16, 0.75f);
	}

	public IntLinkedSet(int initCapacity, float loadFactor) {
		set = new LinkedHashSet<Integer>(initCapacity, loadFactor);
	}

	public IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean put(int value) {
		boolean added = set.add(value);
		Iterator<Integer> it = set.iterator();
		for (int n = set.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return added;
	}

	public synchronized boolean contains(int value) {
		return set.contains(value);
	}

	public synchronized void clear() {
		set.clear();
	}
}
