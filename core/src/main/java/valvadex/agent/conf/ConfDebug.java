/*
 * Holds the debug switches in static fields, and apply() refreshes them from a Configure. These
 * cover CPU sampling, DB connection stacks, normalization, events, datasource lookup and
 * transaction exceptions. Most keys fall back to the literal defaults also used in the field
 * initializers.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfDebug {

	public static boolean debug_cpu_enabled = false;
	public static boolean debug_cpu_boot_start = false;
	public static int debug_cpu_interval = 10000;
	public static int debug_cpu_trigger = 0;
	public static int debug_cpu_dump_count = 10;
	public static int debug_cpu_dump_thread_count = 5;

	public static boolean debug_dbc_stack_enabled = false;
	public static boolean debug_normalize_enabled = false;
	public static boolean debug_event_enabled = false;

	/**
	 * This is the only switch here that defaults to on, both at load time and in apply().
	 */
	public static boolean debug_datasource_lookup_enabled = true;

	public static boolean debug_tx_exception = false;

	public static void apply(Configure conf) {

		debug_dbc_stack_enabled = conf.getBoolean("debug_dbc_stack_enabled", false);
		debug_normalize_enabled = conf.getBoolean("debug_normalize_enabled", false);
		debug_event_enabled = conf.getBoolean("debug_event_enabled", false);

		debug_cpu_enabled = conf.getBoolean("debug_cpu_enabled", false);
		debug_cpu_boot_start = conf.getBoolean("debug_cpu_boot_start", false);
		// The fallback is the field's current value, not a literal. A missing key keeps whatever
		// was set before instead of resetting the field to 0.
		debug_cpu_trigger = conf.getInt("debug_cpu_trigger", debug_cpu_trigger);
		debug_cpu_interval = conf.getInt("debug_cpu_interval", 10000);
		// The interval has a floor of 1000, so a configured 200 becomes 1000. Values of 1000 or
		// more pass through unchanged.
		if (debug_cpu_interval < 1000) {
			debug_cpu_interval = 1000;
		}
		debug_cpu_dump_count = conf.getInt("debug_cpu_dump_count", 10);
		debug_cpu_dump_thread_count = conf.getInt("debug_cpu_dump_thread_count", 5);

		debug_datasource_lookup_enabled = conf.getBoolean("debug_datasource_lookup_enabled", true);
		
		debug_tx_exception = conf.getBoolean("debug_tx_exception", false);
	}

}
