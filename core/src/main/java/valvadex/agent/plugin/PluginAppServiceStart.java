package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin AppServiceStart (see PluginLoader) when a non-HTTP transaction starts.
 */
public class PluginAppServiceStart {
	private static PluginLoader plugin = new PluginLoader("AppServiceStart");

	public static void process(TraceContext ctx, HookArgs hook) {
		plugin.invoke(ctx, hook);
	}
}
