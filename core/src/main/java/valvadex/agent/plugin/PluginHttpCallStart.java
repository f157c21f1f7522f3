package valvadex.agent.plugin;

import java.net.HttpURLConnection;

import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.TraceContext;

/**
 * Runs the user's plugin HttpCallStart (see PluginLoader) when an outbound HTTP call starts:
 * process(ctx, connection) for HttpURLConnection, process(ctx, client, host, req) for the other
 * clients.
 */
public class PluginHttpCallStart {
	private static PluginLoader plugin = new PluginLoader("HttpCallStart");

	public static void process(TraceContext ctx, HttpURLConnection con) {
		plugin.invoke(ctx, con);
	}

	public static void process(TraceContext ctx, IHttpClient client, Object host, Object req) {
		plugin.invoke(ctx, client, host, req);
	}
}
