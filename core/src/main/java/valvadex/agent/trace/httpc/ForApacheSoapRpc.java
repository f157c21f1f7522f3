/*
 * Records the target of a SOAP RPC call, then passes the context and hook to the remote-call
 * plugin. Host, port and path are read from the URL passed as the hook's first argument and stored
 * in the trace context. A per-instance error counter limits repeated parse attempts, and end
 * contributes no end value.
 */
package valvadex.agent.trace.httpc;

import java.net.MalformedURLException;
import java.net.URL;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

public class ForApacheSoapRpc implements  HttpcTraceHelper.IHelper {
	
	private int err = 0;
	
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		// Past ten failures, both the URL parsing and the plugin call are skipped, and the class
		// name stands in for the URL.
		if(err > 10){
			ctx.httpc_url = hookPoint.class1;
			return true;
		}

		try {
			URL u = (URL)hookPoint.args[0];
			ctx.httpc_host = u.getHost();
			ctx.httpc_port = u.getPort();
			// URL.getPort returns -1 when the URL names no port, so the scheme's default is used.
			if (ctx.httpc_port < 0)
				ctx.httpc_port = u.getDefaultPort();
			ctx.httpc_url = u.getPath();
		} catch (Exception e) {
			ctx.httpc_url = hookPoint.class1;
			err++;
		}
		PluginRemoteCall.process(ctx, hookPoint);
		return true;
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}

	public static void main(String[] args) throws MalformedURLException {
		URL u = new URL("http://127.0.0.1/a/b/c");
		System.out.println(u.getHost());
		System.out.println(u.getPort());
		System.out.println(u.getPath());
	}

}
