package valvadex.util;

import java.util.HashSet;

/**
 * Set of int values, safe for concurrent use.
 */
public class IntSet {
	private HashSet<Integer> set = new HashSet<Integer>();

	public synchronized boolean put(int value) {
		return set.add(value);
	}

	/**
	 * Puts the String.hashCode() of the text.
	 */
	public boolean putStrHash(String text) {
		return put(text.hashCode());
	}

	public synchronized boolean contains(int value) {
		return set.contains(value);
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized String toString() {
		return set.toString();
	}
}
