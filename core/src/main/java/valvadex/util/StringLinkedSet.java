package valvadex.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Set of Strings that keeps insertion order and is safe for concurrent use. Enumerations walk a
 * snapshot.
 */
public class StringLinkedSet {
	private LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized boolean put(String value) {
		return set.add(value);
	}

	public synchronized boolean remove(String value) {
		return set.remove(value);
	}

	public synchronized boolean contains(String value) {
		return set.contains(value);
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	public synchronized StringEnumer elements() {
		return StringEnumer.of(new ArrayList<String>(set));
	}

	public synchronized String toString() {
		return set.toString();
	}
}
