/*
 * Copies statistics settings from a Configure into static fields: per-category on/off switches and
 * maximum entry counts for each statistics table. Some switches also depend on the global
 * conf.enabled flag, so they turn off whenever the agent as a whole is disabled, whatever the
 * individual key says.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfStat {
    
    /**
     * Domain, login and referer statistics are off by default and share a 7000 entry cap. The
     * fixed tx, sql, httpc, error and useragent tables have smaller caps.
     */
    public static boolean stat_domain_enabled = false;
    public static int stat_domain_max_count = 7000;

    public static boolean stat_login_enabled = false;
    public static int stat_login_max_count = 7000;


    public static boolean stat_referer_enabled = false;
    public static int stat_referer_max_count = 7000;
    
    public static int stat_tx_max_count = 5000;
    public static int stat_sql_max_count = 5000;
    public static int stat_httpc_max_count = 5000;
    public static int stat_error_max_count = 1000;
    public static int stat_useragent_max_count = 500;
    
    public static boolean stat_enabled = true;
    public static boolean stat_ip_enabled = true;
    
    public static boolean debug_stat_enabled = false;
    
    public static void apply(Configure conf) {
        // Only the domain, general stat and IP switches are ANDed with conf.enabled. Login and
        // referer follow their own keys even when the agent is disabled.
        stat_domain_enabled = conf.enabled && conf.getBoolean("stat_domain_enabled", false);
        stat_domain_max_count = conf.getInt("stat_domain_max_count", 7000);
        
        stat_login_enabled = conf.getBoolean("stat_login_enabled", false);
        stat_login_max_count = conf.getInt("stat_login_max_count", 7000);
        
        stat_referer_enabled = conf.getBoolean("stat_referer_enabled", false);
        stat_referer_max_count = conf.getInt("stat_referer_max_count", 7000);
        
        stat_tx_max_count = conf.getInt("stat_tx_max_count", 5000);
        stat_sql_max_count = conf.getInt("stat_sql_max_count", 5000);
        stat_httpc_max_count = conf.getInt("stat_httpc_max_count", 5000);
        stat_error_max_count = conf.getInt("stat_error_max_count", 1000);
        stat_useragent_max_count = conf.getInt("stat_useragent_max_count", 500);

        // Unlike the category switches, the general and IP statistics default to on, but still
        // require conf.enabled.
        stat_enabled = conf.enabled && conf.getBoolean("stat_enabled", true);
        stat_ip_enabled = conf.enabled && conf.getBoolean("stat_ip_enabled", true);
        
        debug_stat_enabled = conf.getBoolean("debug_stat_enabled", false);
    }

}
