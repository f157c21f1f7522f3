package valvadex.agent.plugin;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin RemoteCall (see PluginLoader) for a remote call that no helper reads; it
 * may set ctx.httpc_url, httpc_host and httpc_port.
 */
public class PluginRemoteCall {
	private static PluginLoader plugin = new PluginLoader("RemoteCall");

	public static void process(TraceContext ctx, HookArgs hook) {
		plugin.invoke(ctx, hook);
	}
}
