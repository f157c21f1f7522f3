package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin HttpServiceEnd (see PluginLoader) when an HTTP transaction ends.
 */
public class PluginHttpServiceEnd {
	private static PluginLoader plugin = new PluginLoader("HttpServiceEnd");

	public static void process(TraceContext ctx, Object req, Object res) {
		plugin.invoke(ctx, req, res);
	}
}
