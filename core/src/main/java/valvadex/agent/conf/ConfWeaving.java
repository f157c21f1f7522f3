/*
 * Loads the weaving switches and the comma-separated weaving_reserved set from a Configure. Plugin
 * weaving is on by default and basic plugin weaving is off.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

public class ConfWeaving {
    public static StringLinkedSet weaving_reserved = null;
    public static boolean weaving_plugin_enabled = true;
    public static boolean weaving_basic_plugin_enabled = false;

    public static void apply(Configure conf) {
        // Starts as null and holds a set only after apply has run.
        weaving_reserved = conf.getStringSet("weaving_reserved", "", ",");
        weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
        weaving_basic_plugin_enabled = conf.getBoolean("weaving_basic_plugin_enabled", false);
    }
}
