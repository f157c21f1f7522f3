/*
 * Runs one daemon thread that wakes on each interval boundary and flushes all ten statistics
 * singletons in a fixed order, each with the same period start time.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.util.ThreadNameUtil;

/**
 * The daemon thread that sends the statistics each counter interval (_counter_interval), when
 * stat_enabled, and starts the next period. getInstance starts it once.
 */
public class StatSender extends Thread {
	private static StatSender instance;

	public static synchronized StatSender getInstance() {
		if (instance == null) {
			instance = new StatSender();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private static Configure conf = Configure.getInstance();

	@Override
	public void run() {
		for (;;) {
			// Intervals under 5000 ms are raised to 5000. The value is reread on each loop, so a
			// changed setting applies from the next wait.
			int interval = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;
			try {
				// Sleeps to the next multiple of interval in epoch time. With interval 10000 and
				// the clock at 3200 ms past a multiple, it sleeps 6800.
				Thread.sleep(interval - System.currentTimeMillis() % interval);
				if (ConfStat.stat_enabled == false)
					continue;
				// Rounds down to the boundary just reached, which serves as the shared period
				// time.
				long time = System.currentTimeMillis() / interval * interval;
				StatTranx.getInstance().send(time);
				StatSql.getInstance().send(time);
				StatHttpc.getInstance().send(time);
				StatError.getInstance().send(time);
				StatRemoteIp.getInstance().send(time);
				StatUserAgent.getInstance().send(time);
				StatTranxLogin.getInstance().send(time);
				StatTranxDomain.getInstance().send(time);
				StatTranxReferer.getInstance().send(time);
				StatTranxMtCaller.getInstance().send(time);
			} catch (Throwable t) {
				// A failure is logged and the loop waits for the next interval.
				Logger.println("A186", 10, t);
			}
		}
	}
}
