package valvadex.agent.plugin;

import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin TraceHelperEnd (see PluginLoader) at the return of a trace-helper method;
 * ctx is null outside a transaction.
 */
public class PluginTraceHelperEnd {
	private static PluginLoader plugin = new PluginLoader("TraceHelperEnd");

	public static void process(TraceContext ctx, HookReturn hook) {
		plugin.invoke(ctx, hook);
	}
}
