/*
 * Counts transactions per user-agent hash for one period. incUserAgent adds under the instance
 * lock, and send moves the filled map into a pack and puts an empty map in its place, so a count
 * never spans two sends.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.util.IntIntLinkedMap;

/**
 * Transactions counted per user-agent hash over a period, at most stat_useragent_max_count
 * agents; sent as a StatUserAgentPack.
 */
public class StatUserAgent {
	private static StatUserAgent instance = new StatUserAgent();

	public static StatUserAgent getInstance() {
		return instance;
	}

	private IntIntLinkedMap table = new IntIntLinkedMap();

	public synchronized void incUserAgent(int ua) {
		// Zero is skipped. A hash already held keeps counting even at the limit, but a new hash is
		// dropped once the table is full.
		if (ua != 0 && (table.get(ua) != 0 || table.size() < ConfStat.stat_useragent_max_count))
			table.add(ua, 1);
	}

	void send(long time) {
		StatUserAgentPack p = new StatUserAgentPack();
		synchronized (this) {
			if (table.size() == 0)
				return;
			p.userAgents = table;
			table = new IntIntLinkedMap();
		}
		p.time = time;
		DataPackSender.send(p);
	}
}
