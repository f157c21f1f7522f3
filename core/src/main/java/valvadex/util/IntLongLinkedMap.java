package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Map from int keys to long values that keeps insertion order and is safe for concurrent use; a
 * missing key reads as 0. With setMax, the oldest entries are dropped beyond the limit.
 */
public class IntLongLinkedMap {
	private LinkedHashMap<Integer, Long> map = new LinkedHashMap<Integer, Long>();
	private int max;

	public IntLongLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized long get(int key) {
		Long v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized long put(int key, long value) {
		Long old = map.put(key, value);
		Iterator<Integer> it = map.keySet().iterator();
		for (int n = map.size() - max; max > 0 && n > 0; n--) {
			it.next();
			it.remove();
		}
		return old == null ? 0 : old;
	}

	public synchronized long remove(int key) {
		Long v = map.remove(key);
		return v == null ? 0 : v;
	}
}
