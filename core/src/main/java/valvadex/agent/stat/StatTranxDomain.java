package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions counted per host domain and service (see StatTimeCount), at most
 * stat_domain_max_count pairs.
 */
public class StatTranxDomain extends StatTimeCount {
	private static StatTranxDomain instance = new StatTranxDomain();

	public static StatTranxDomain getInstance() {
		return instance;
	}

	private StatTranxDomain() {
		super("domain");
	}

	int max() {
		return ConfStat.stat_domain_max_count;
	}
}
