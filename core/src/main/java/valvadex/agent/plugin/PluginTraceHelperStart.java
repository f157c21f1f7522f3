package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin TraceHelperStart (see PluginLoader) at the start of a trace-helper method.
 */
public class PluginTraceHelperStart {
	private static PluginLoader plugin = new PluginLoader("TraceHelperStart");

	public static void process(TraceContext ctx, HookArgs hook) {
		plugin.invoke(ctx, hook);
	}
}
