package valvadex.agent.plugin;

/**
 * Runs the user's plugin CustomPool (see PluginLoader), which reads a user-defined pool object into
 * result.
 */
public class PluginCustomPool {
	private static PluginLoader plugin = new PluginLoader("CustomPool");

	public static void process(String poolName, Object pool, WrDBPoolResult result) {
		plugin.invoke(poolName, pool, result);
	}
}
