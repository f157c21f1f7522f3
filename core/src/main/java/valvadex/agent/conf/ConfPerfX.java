/*
 * Loads the perfx collector switches and intervals from a Configure into static fields, which
 * other code reads after apply has run. The master flag perfx_enabled is not read from the
 * configuration. It is derived from the collector switches.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfPerfX {
    
    public static boolean perfx_enabled = false;
    public static boolean perfx_debug_enabled = false;
    
    public static boolean perfx_java_enabled = false;
    public static boolean perfx_jedis_enabled = false;
    public static boolean perfx_jmx_enabled = false;
    public static boolean perfx_plugin_enabled = false;

    public static int perfx_java_interval = 5000;
    public static int perfx_jedis_interval = 5000;
    public static int perfx_jmx_interval = 5000;
    
    public static void apply(Configure conf) {
        perfx_java_enabled = conf.getBoolean("perfx_java_enabled", false);
        perfx_jedis_enabled = conf.getBoolean("perfx_jedis_enabled", false);
        perfx_jmx_enabled = conf.getBoolean("perfx_jmx_enabled", false);
        perfx_plugin_enabled = conf.getBoolean("perfx_plugin_enabled", false);
        perfx_debug_enabled = conf.getBoolean("perfx_debug_enabled", false);

        // Reset before the OR chain so perfx_enabled ends up true only when at least one of the
        // java, jedis, jmx or plugin switches is on. perfx_debug_enabled does not count, so debug
        // alone leaves it false.
        perfx_enabled = false;
        perfx_enabled = perfx_enabled || perfx_java_enabled;
        perfx_enabled = perfx_enabled || perfx_jedis_enabled;
        perfx_enabled = perfx_enabled || perfx_jmx_enabled;
        perfx_enabled = perfx_enabled || perfx_plugin_enabled;

        // Each interval defaults to 5000. The extra 2000 argument is handed to Configure.getInt,
        // which decides how it is applied.
        perfx_java_interval = conf.getInt("perfx_java_interval", 5000, 2000);
        perfx_jedis_interval = conf.getInt("perfx_jedis_interval", 5000, 2000);
        perfx_jmx_interval = conf.getInt("perfx_jmx_interval", 5000, 2000);
    }

}
