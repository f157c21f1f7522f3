/*
 * Holds the log location, name, rotation and retention settings in static fields, which apply()
 * reloads from a Configure. It also keeps a set of log ids that isIgnoreLog() checks against.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfLog {
	/**
	 * The root defaults to the valvadex.home system property, or the current directory, plus
	 * "/logs".
	 */
	public static String log_root = System.getProperty("valvadex.home", ".") + "/logs";
	public static String log_name = "valvadex";
	public static boolean log_rotation_enabled = true;
	public static int log_keep_days = 7;
	private static StringLinkedSet log_ignore_set = new StringLinkedSet();
	
	public static void apply(Configure conf){
		//Log
		log_root = conf.getValue("log_root", System.getProperty("valvadex.home",".")+"/logs");
		log_name = conf.getValue("log_name", "valvadex");
		log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
		log_keep_days =  conf.getInt("log_keep_days", 7);
		log_ignore_set = conf.getStringSet("log_ignore_set", null, ",");
	}
	
	/**
	 * This is an exact membership check against the set most recently assigned by apply().
	 */
	public static boolean isIgnoreLog(final String id) {
		return log_ignore_set.contains(id);
	}

}
