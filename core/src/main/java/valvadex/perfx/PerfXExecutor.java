package valvadex.perfx;

import valvadex.agent.conf.ConfPerfX;
import valvadex.perfx.jedis.PerfXJedisPool;
import valvadex.perfx.jmx.PerfXJMX;

/**
 * Starts the PerfX threads whose switches are on; called every counter cycle, it starts each
 * one once.
 */
public class PerfXExecutor {
	public static void start() {
		if (ConfPerfX.perfx_jmx_enabled)
			PerfXJMX.getInstance();
		if (ConfPerfX.perfx_jedis_enabled)
			PerfXJedisPool.getInstance();
	}
}
