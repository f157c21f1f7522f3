/*
 * Reads application log watching and GC log watching settings from a Configure into static fields:
 * check intervals, read and send counts, buffer size, GC log file and match word.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

public class ConfWatchLog {
    public static boolean taglog_test_enabled = false;
    
    // applog
    public static boolean watchlog_enabled = false;
    public static long watchlog_check_interval = 2000;
    public static int watchlog_read_count = 8;
    public static int watchlog_send_count = 1;
    public static int watchlog_buffer_size = 128 * 1024;

    // gclog
    public static boolean gclog_enabled = false;
    public static long gclog_check_interval = 2000;
    public static String gclog_file = null;
    public static String gclog_word = "Full GC";
    
    public static void apply(Configure conf) {
        taglog_test_enabled = conf.getBoolean("taglog_test_enabled", false);

        watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
        watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000);
        // The unset default here is 4, not the initializer's 8. Any value below 1 is raised to 1.
        watchlog_read_count = conf.getInt("watchlog_read_count", 4);
        if(watchlog_read_count < 1){
        	watchlog_read_count = 1;
        }
        watchlog_send_count = conf.getInt("watchlog_send_count", 1);
        watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 128 * 1024);

        
        gclog_enabled = conf.getBoolean("gclog_enabled", false);
        gclog_check_interval = conf.getLong("gclog_check_interval", 2000);
        // gclog_file stays null when the key is unset.
        gclog_file = conf.getValue("gclog_file", null);
        gclog_word = conf.getValue("gclog_word", "Full GC");
        // An empty match word turns GC log watching off even when gclog_enabled is true.
        if (StringUtil.isEmpty(gclog_word)) {
        	gclog_enabled = false;
        }
    }

}
