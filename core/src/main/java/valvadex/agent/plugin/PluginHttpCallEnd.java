package valvadex.agent.plugin;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

/**
 * Runs the user's plugin HttpCallEnd (see PluginLoader) when an outbound HTTP call ends.
 */
public class PluginHttpCallEnd {
	private static PluginLoader plugin = new PluginLoader("HttpCallEnd");

	public static void process(TraceContext ctx, HttpcEndValue value) {
		plugin.invoke(ctx, value);
	}
}
