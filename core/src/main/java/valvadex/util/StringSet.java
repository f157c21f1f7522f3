/*
 * Wraps a HashSet in synchronized methods. The array constructor accepts null as an empty set, and
 * duplicate values collapse into one entry.
 */
package valvadex.util;

import java.util.HashSet;

/**
 * Set of Strings, safe for concurrent use.
 */
public class StringSet {
	private HashSet<String> set = new HashSet<String>();

	public StringSet() {
	}

	public StringSet(String[] values) {
		if (values != null) {
			for (String v : values) {
				set.add(v);
			}
		}
	}

	public synchronized boolean put(String value) {
		return set.add(value);
	}

	public synchronized boolean hasKey(String value) {
		return set.contains(value);
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized String toString() {
		return set.toString();
	}
}
