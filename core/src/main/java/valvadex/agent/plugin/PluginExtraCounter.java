package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;

/**
 * Runs the user's plugin ExtraCounter (see PluginLoader) on each counter pack before it is sent.
 */
public class PluginExtraCounter {
	private static PluginLoader plugin = new PluginLoader("ExtraCounter");

	public static void process(CounterPack1 pack) {
		plugin.invoke(pack);
	}
}
