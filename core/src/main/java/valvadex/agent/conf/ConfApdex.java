/*
 * Holds the apdex response-time thresholds and an apdex debug flag in static fields, which apply()
 * refreshes from a Configure.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfApdex {
	public static int apdex_time_t = 1200;
	public static int apdex_time_4t = 4800;

	public static boolean debug_apdex_enabled = false;

	public static void apply(Configure conf) {
		apdex_time_t = conf.getInt("apdex_time", 1200);
		// This is read after apdex_time_t so its default follows it: an apdex_time of 1500 with no
		// apdex_time4 gives 6000.
		apdex_time_4t = conf.getInt("apdex_time4", 4 * apdex_time_t);

		debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
	}
}
