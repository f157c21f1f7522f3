package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.value.ListValue;
import valvadex.agent.data.DataPackSender;

/**
 * Transactions counted per key and service over a period, sent as a StatGeneralPack under id
 * with the columns key, service, count, error and time. Past max keys, new ones are not counted.
 */
abstract class StatTimeCount {
	private final String id;
	private HashMap<StatKey, TimeCount> table = new HashMap<StatKey, TimeCount>();

	StatTimeCount(String id) {
		this.id = id;
	}

	abstract int max();

	public synchronized TimeCount getService(int key, int service) {
		StatKey k = new StatKey(key, service);
		TimeCount tc = table.get(k);
		if (tc == null && table.size() < max()) {
			tc = new TimeCount();
			table.put(k, tc);
		}
		return tc;
	}

	void send(long time) {
		HashMap<StatKey, TimeCount> old;
		synchronized (this) {
			old = table;
			table = new HashMap<StatKey, TimeCount>();
		}
		if (old.isEmpty())
			return;
		StatGeneralPack p = new StatGeneralPack();
		p.time = time;
		p.id = id;
		ListValue key = p.data.newList("key");
		ListValue service = p.data.newList("service");
		ListValue count = p.data.newList("count");
		ListValue error = p.data.newList("error");
		ListValue elapsed = p.data.newList("time");
		for (Iterator<Map.Entry<StatKey, TimeCount>> it = old.entrySet().iterator(); it.hasNext();) {
			Map.Entry<StatKey, TimeCount> e = it.next();
			key.add(e.getKey().v[0]);
			service.add(e.getKey().v[1]);
			count.add(e.getValue().count);
			error.add(e.getValue().error);
			elapsed.add(e.getValue().time);
		}
		DataPackSender.send(p);
	}
}
