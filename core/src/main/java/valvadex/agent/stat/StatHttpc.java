package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatHttpcPack;

/**
 * Outbound HTTP calls counted per service, url, host and port over a period, at most
 * stat_httpc_max_count keys; sent as a StatHttpcPack.
 */
public class StatHttpc {
	private static StatHttpc instance = new StatHttpc();

	public static StatHttpc getInstance() {
		return instance;
	}

	private StatTable table = new StatTable(new String[] { "service", "url", "host", "port" },
			new String[] { "count", "error", "time" });

	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean err) {
		table.add(ConfStat.stat_httpc_max_count, new long[] { service, url, host, port }, 1, err ? 1 : 0, elapsed);
	}

	void send(long time) {
		StatHttpcPack p = new StatHttpcPack();
		if (table.flush(p.data)) {
			p.time = time;
			DataPackSender.send(p);
		}
	}
}
