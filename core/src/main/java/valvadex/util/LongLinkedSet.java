package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set of long values that keeps insertion order and is safe for concurrent use. With setMax, the
 * oldest values are dropped once the set grows beyond the limit.
 */
public class LongLinkedSet {
	private LinkedHashSet<Long> set = new LinkedHashSet<Long>();
	private int max;

	public LongLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean put(long value) {
		boolean added = set.add(value);
		Iterator<Long> it = set.iterator();
		for (int n = set.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return added;
	}

	public synchronized boolean contains(long value) {
		return set.contains(value);
	}

	/**
	 * Returns the oldest value, or 0 when the set is empty.
	 */
	public synchronized long getFirst() {
		return set.isEmpty() ? 0 : set.iterator().next();
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized void clear() {
		set.clear();
	}
}
