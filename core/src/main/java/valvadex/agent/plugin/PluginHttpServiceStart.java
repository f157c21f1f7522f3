package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin HttpServiceStart (see PluginLoader) when an HTTP transaction starts.
 */
public class PluginHttpServiceStart {
	private static PluginLoader plugin = new PluginLoader("HttpServiceStart");

	public static void process(TraceContext ctx, Object req, Object res) {
		plugin.invoke(ctx, req, res);
	}
}
