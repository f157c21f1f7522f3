package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin AppServiceEnd (see PluginLoader) when a non-HTTP transaction ends.
 */
public class PluginAppServiceEnd {
	private static PluginLoader plugin = new PluginLoader("AppServiceEnd");

	public static void process(TraceContext ctx) {
		plugin.invoke(ctx);
	}
}
