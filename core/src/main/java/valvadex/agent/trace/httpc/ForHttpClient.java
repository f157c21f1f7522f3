/*
 * Traces an HTTP client call whose request object is the second of exactly three hook arguments,
 * using reflection throughout. start fills path, host and port from the request's getURI result
 * and may add trace headers to the request. end reports the status, or the thrown exception, to
 * the end plugin. Any failure in either method clears the shared ok flag; after that, start only
 * records the class name and end returns null.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.CastUtil;

public class ForHttpClient implements  HttpcTraceHelper.IHelper {

	/**
	 * Shared by every call on this instance, and only ever assigned false once the call-time code
	 * runs.
	 */
	private boolean ok = true;
	
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		
		if (ok && hookPoint.args != null && hookPoint.args.length == 3) {
			try {
				Method method = hookPoint.args[1].getClass().getMethod("getURI");
				Object o = method.invoke(hookPoint.args[1]);

				// Only an object whose class name ends in URI is read; otherwise host, port and
				// url keep their earlier values.
				if (o != null && o.getClass().getName().endsWith("URI")) {
					Class c = o.getClass();
					
					ctx.httpc_url = RemoteNormalizer.normalize(CastUtil.cString(c.getMethod("getPath").invoke(o)));
					if("".equals(ctx.httpc_url)){
						ctx.httpc_url = "/";
					}
					ctx.httpc_host = CastUtil.cString(c.getMethod("getHost").invoke(o));
					ctx.httpc_port = CastUtil.cint(c.getMethod("getPort").invoke(o));
					// A port of zero or below means none was given, so 443 is used for https and
					// 80 for any other scheme; a failing getScheme leaves the port as read.
					if(ctx.httpc_port <=0){
						try{
							if("https".equals(c.getMethod("getScheme").invoke(o))){
								ctx.httpc_port=443;
							}else{
								ctx.httpc_port=80;
							}
						}catch(Exception ex){
						}
					}
				}

				if (ConfMTrace.mtrace_enabled) {
					method = hookPoint.args[1].getClass().getMethod("addRequestHeader", String.class, String.class);
					method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled) {
						method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					}
					if (ctx.mtid != 0) {
						method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());
					}
				}
				return true;
			} catch (Throwable e) {
				Logger.println("A130", 10, e);
				ok = false;
			}
		}
		// Reached when ok is false, the argument count is not three, or reflection failed; an
		// already-set url is kept.
		if(ctx.httpc_url==null){
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok && hookPoint.args != null && hookPoint.args.length == 3) {

			try {
				Object httpMethod = hookPoint.args[1];
				HttpcEndValue httpcEndValue = new HttpcEndValue();
				

				// A thrown exception is handed to the end plugin, but null is returned rather than
				// the value.
				if (thr != null) {
					httpcEndValue.exception = thr;
					PluginHttpCallEnd.process(ctx, httpcEndValue);
					return null;
				}
				Method method = httpMethod.getClass().getMethod("getStatusCode");
				method.setAccessible(true);
				httpcEndValue.status = CastUtil.cint(method.invoke(httpMethod));

				if (httpcEndValue.status >= 400) {
					method = httpMethod.getClass().getMethod("getStatusText");
					method.setAccessible(true);
					httpcEndValue.status_reason = CastUtil.cString(method.invoke(httpMethod));
				}
				PluginHttpCallEnd.process(ctx, httpcEndValue);

				return httpcEndValue;
			} catch (Throwable e) {
				ok = false;
				Logger.println("A131", 10, e);
			}
		}
		return null;
	}
}
