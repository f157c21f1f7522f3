/*
 * Traces calls on a JDK HttpURLConnection, using the hidden inputStream field of the platform
 * implementation class, looked up once in a static block. start records path, host and port from
 * the connection's URL and sets trace request properties, skipping calls once a response stream
 * exists. end reads the response code and, for errors, the message.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

public class ForHttpURLConnection implements HttpcTraceHelper.IHelper {

	static Class httpclass = null;
	static Field inputStream = null;
	static {
		try {
			httpclass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			inputStream = httpclass.getDeclaredField("inputStream");
			inputStream.setAccessible(true);
		} catch (Throwable e) {
			inputStream = null;
			httpclass = null;
		}
	}

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		// Any throwable, including a receiver that is not the reflected class, is swallowed, and
		// url falls back to the class name.
		try {
			if(httpclass == null){
				return false;
			}
			// the response stream is already open, so this call was traced before
			if (inputStream.get(hookPoint.this1) != null) {
				return false;
			}
			HttpURLConnection urlCon = (HttpURLConnection)hookPoint.this1;
			
			// connect and getOutputStream only set request properties and run the start plugin,
			// returning false without recording the target.
			if("connect".equals(hookPoint.method) || "getOutputStream".equals(hookPoint.method)){
				transfer(ctx, urlCon);
				return false;
			}
			
			// Headers are added below only when no url was recorded yet in this context, so a
			// later hooked method on the same context does not add them again.
			boolean ok = false;
			if (ctx.httpc_url == null) {
				ok = true;
			}
			URL url = urlCon.getURL();
			ctx.httpc_url =url.getPath();
			ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
			if("".equals(ctx.httpc_url)){
				ctx.httpc_url = "/";
			}
			ctx.httpc_host = url.getHost();
			ctx.httpc_port = url.getPort();
			
			// No explicit port gives -1 from getPort, so 443 is used for https and 80 otherwise.
			if(ctx.httpc_port <= 0){
				if("https".equals(url.getProtocol())){
					ctx.httpc_port=443;
				}else{
					ctx.httpc_port=80;
				}
			}
			if(ok)
				transfer(ctx, urlCon);
		} catch (Throwable e) {
		}
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private void transfer(TraceContext ctx, HttpURLConnection urlCon) {
		try {
			if (ConfMTrace.mtrace_enabled) {
				urlCon.setRequestProperty(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					urlCon.setRequestProperty(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				if (ctx.mtid != 0) {
					urlCon.setRequestProperty(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());
				}
			}
			PluginHttpCallStart.process(ctx, urlCon);
		} catch (Throwable e) {
		}
	}
	
	
	
	public void checkTarget(HookArgs hookPoint) {

	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		try {
			HttpcEndValue httpcEndValue = new HttpcEndValue();
			if (thr != null) {
				httpcEndValue.exception = thr;
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			}

			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			// getResponseCode may connect and read the response; an exception there is swallowed
			// and null returned.
			httpcEndValue.status = urlCon.getResponseCode();
			if (httpcEndValue.status >= 400) {
				httpcEndValue.status_reason = urlCon.getResponseMessage();
			}

			PluginHttpCallEnd.process(ctx, httpcEndValue);

			return httpcEndValue;
		} catch (Throwable t) {
		}
		return null;
	}
}
