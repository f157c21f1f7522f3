/*
 * Counts transactions per client IP and passes the period's counts to DataPackSender when
 * StatSender calls send.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IntIntLinkedMap;

/**
 * Transactions counted per client IP over a period when stat_ip_enabled; sent as a
 * StatRemoteIpPack.
 */
public class StatRemoteIp {
	private static StatRemoteIp instance = new StatRemoteIp();

	public static StatRemoteIp getInstance() {
		return instance;
	}

	private IntIntLinkedMap table = new IntIntLinkedMap();

	public synchronized void incRemoteIp(int ip) {
		// IP 0 is never counted.
		if (ConfStat.stat_ip_enabled && ip != 0)
			table.add(ip, 1);
	}

	void send(long time) {
		StatRemoteIpPack p = new StatRemoteIpPack();
		synchronized (this) {
			if (table.size() == 0)
				return;
			// The filled map goes into the pack and a new one replaces it under the lock, so
			// counts added while sending fall into the next period.
			p.ipTable = table;
			table = new IntIntLinkedMap();
		}
		p.time = time;
		DataPackSender.send(p);
	}
}
