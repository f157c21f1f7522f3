package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Sums per key over a period: each row has the numbers of its key and the running sums of its
 * values. flush moves the rows into a pack's data as one list per column name.
 */
class StatTable {
	private final String[] keyNames;
	private final String[] valueNames;
	private HashMap<StatKey, long[]> table = new HashMap<StatKey, long[]>();

	StatTable(String[] keyNames, String[] valueNames) {
		this.keyNames = keyNames;
		this.valueNames = valueNames;
	}

	/**
	 * Past max rows, new keys are not counted.
	 */
	synchronized void add(int max, long[] key, long... values) {
		StatKey k = new StatKey(key);
		long[] sum = table.get(k);
		if (sum == null) {
			if (table.size() >= max)
				return;
			sum = new long[values.length];
			table.put(k, sum);
		}
		for (int i = 0; i < values.length; i++)
			sum[i] += values[i];
	}

	/**
	 * Returns false, and leaves data as it is, when there was nothing to send.
	 */
	boolean flush(MapValue data) {
		HashMap<StatKey, long[]> old;
		synchronized (this) {
			old = table;
			table = new HashMap<StatKey, long[]>();
		}
		if (old.isEmpty())
			return false;
		ListValue[] cols = new ListValue[keyNames.length + valueNames.length];
		for (int i = 0; i < cols.length; i++)
			cols[i] = data.newList(i < keyNames.length ? keyNames[i] : valueNames[i - keyNames.length]);
		for (Iterator<Map.Entry<StatKey, long[]>> it = old.entrySet().iterator(); it.hasNext();) {
			Map.Entry<StatKey, long[]> e = it.next();
			long[] k = e.getKey().v;
			for (int i = 0; i < k.length; i++)
				cols[i].add(k[i]);
			long[] v = e.getValue();
			for (int i = 0; i < v.length; i++)
				cols[k.length + i].add(v[i]);
		}
		return true;
	}
}
