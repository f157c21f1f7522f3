/*
 * Counts transactions per caller key for the current period. getService hands out the TimeCount
 * for a key, creating it while fewer than stat_tx_max_count keys exist. send swaps the map out and
 * writes each key field and count into parallel lists of one StatGeneralPack.
 */
package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.value.ListValue;

/**
 * Transactions called from other agents, counted per caller (project, kind, spec, service) and
 * service over a period, at most stat_tx_max_count keys; sent as a StatGeneralPack "mtcaller".
 */
public class StatTranxMtCaller {
	private static StatTranxMtCaller instance = new StatTranxMtCaller();

	public static StatTranxMtCaller getInstance() {
		return instance;
	}

	/**
	 * A map key whose fields must not change after it is put in the table, since hashCode and
	 * equals read all five.
	 */
	public static class KEY {
		public long caller_pcode;
		public int caller_okind;
		public int caller_spec;
		public int caller_url;
		public int url;

		public int hashCode() {
			// Folds the 64-bit caller_pcode into 32 bits by xoring its halves, then xors in the
			// other fields with small multipliers. Equal keys always hash equal because equals
			// compares the same five fields.
			return (int) (caller_pcode ^ caller_pcode >>> 32) ^ caller_okind * 31 ^ caller_spec * 17 ^ caller_url * 7
					^ url;
		}

		public boolean equals(Object o) {
			if (o instanceof KEY == false)
				return false;
			KEY k = (KEY) o;
			return caller_pcode == k.caller_pcode && caller_okind == k.caller_okind && caller_spec == k.caller_spec
					&& caller_url == k.caller_url && url == k.url;
		}
	}

	private HashMap<KEY, TimeCount> table = new HashMap<KEY, TimeCount>();

	public synchronized TimeCount getService(KEY key) {
		TimeCount tc = table.get(key);
		// At the cap, a new key gets null and is not counted.
		if (tc == null && table.size() < ConfStat.stat_tx_max_count) {
			tc = new TimeCount();
			table.put(key, tc);
		}
		return tc;
	}

	void send(long time) {
		HashMap<KEY, TimeCount> old;
		synchronized (this) {
			old = table;
			table = new HashMap<KEY, TimeCount>();
		}
		if (old.isEmpty())
			return;
		StatGeneralPack p = new StatGeneralPack();
		p.time = time;
		p.id = "mtcaller";
		ListValue pcode = p.data.newList("caller_pcode");
		ListValue okind = p.data.newList("caller_okind");
		ListValue spec = p.data.newList("caller_spec");
		ListValue curl = p.data.newList("caller_url");
		ListValue url = p.data.newList("url");
		ListValue count = p.data.newList("count");
		ListValue error = p.data.newList("error");
		ListValue elapsed = p.data.newList("time");
		// Each entry adds one value to every list, so index i of all eight lists describes the
		// same key.
		for (Iterator<Map.Entry<KEY, TimeCount>> it = old.entrySet().iterator(); it.hasNext();) {
			Map.Entry<KEY, TimeCount> e = it.next();
			KEY k = e.getKey();
			pcode.add(k.caller_pcode);
			okind.add(k.caller_okind);
			spec.add(k.caller_spec);
			curl.add(k.caller_url);
			url.add(k.url);
			count.add(e.getValue().count);
			error.add(e.getValue().error);
			elapsed.add(e.getValue().time);
		}
		DataPackSender.send(p);
	}
}
