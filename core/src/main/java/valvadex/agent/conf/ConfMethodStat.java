/*
 * Holds the hook_method_stat_* strings and the method_stat_res_enabled flag in static fields,
 * which apply() overwrites from a Configure. An absent string key resets its field to empty, and
 * the flag defaults to on.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMethodStat {
	//hook
	public static String hook_method_stat_supers = "";
	public static String hook_method_stat_interfaces = "";
	public static String hook_method_stat_patterns = "";

	public static boolean method_stat_res_enabled = true;
	
	public static void apply(Configure conf) {
		hook_method_stat_supers = conf.getValue("hook_method_stat_supers", "");
		hook_method_stat_interfaces = conf.getValue("hook_method_stat_interfaces", "");
		hook_method_stat_patterns = conf.getValue("hook_method_stat_patterns", "");
		method_stat_res_enabled = conf.getBoolean("method_stat_res_enabled", true);
	}
}
