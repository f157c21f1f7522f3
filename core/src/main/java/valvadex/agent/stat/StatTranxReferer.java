package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions counted per referer and service (see StatTimeCount), at most stat_referer_max_count
 * pairs.
 */
public class StatTranxReferer extends StatTimeCount {
	private static StatTranxReferer instance = new StatTranxReferer();

	public static StatTranxReferer getInstance() {
		return instance;
	}

	private StatTranxReferer() {
		super("referer");
	}

	int max() {
		return ConfStat.stat_referer_max_count;
	}
}
