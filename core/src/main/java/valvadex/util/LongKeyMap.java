/*
 * Keeps an unordered map from long keys behind methods that lock the instance. keys and values
 * copy the contents while holding the lock, so their enumerations are unaffected by later changes.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Map from long keys, safe for concurrent use. Enumerations walk a snapshot.
 */
public class LongKeyMap<V> {
	private HashMap<Long, V> map = new HashMap<Long, V>();

	public synchronized V get(long key) {
		return map.get(key);
	}

	public synchronized V put(long key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized LongEnumer keys() {
		return LongEnumer.of(new ArrayList<Long>(map.keySet()));
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(map.values()));
	}
}
