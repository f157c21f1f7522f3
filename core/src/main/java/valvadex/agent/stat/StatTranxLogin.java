package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;

/**
 * Transactions counted per login and service (see StatTimeCount), at most stat_login_max_count
 * pairs.
 */
public class StatTranxLogin extends StatTimeCount {
	private static StatTranxLogin instance = new StatTranxLogin();

	public static StatTranxLogin getInstance() {
		return instance;
	}

	private StatTranxLogin() {
		super("login");
	}

	int max() {
		return ConfStat.stat_login_max_count;
	}
}
