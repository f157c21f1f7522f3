/*
 * Traces a call whose first hook argument is a request object, through an IHttpClient proxy built
 * for the hooked class's loader and cached per class. start splits host and port from the
 * request's host value, strips the query from its URI, normalizes it and adds trace headers. end
 * passes the response status or the exception to the end plugin. A failure clears the instance's
 * ok flag, leaving only the class-name fallback.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.javassist.util.proxy.NettyHttpClientFactory;
import valvadex.util.CastUtil;
import valvadex.util.IntKeyLinkedMap;

public class ForNettyHttpRequest implements HttpcTraceHelper.IHelper {

	private boolean ok = true;

	/**
	 * Static cache keyed by the identity hash code of the hooked class and bounded with
	 * setMax(20).
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		if (ok && hookPoint.args != null && hookPoint.args.length >= 1) {
			try {
				IHttpClient httpclient = getProxy(hookPoint);
				String host = httpclient.getHost(hookPoint.args[0]);

				if (host != null) {
					// For example "example.com:8080" gives host example.com and port 8080; with no
					// colon the port is left unchanged.
					int x = host.indexOf(':');
					if (x >= 0) {
						ctx.httpc_host = host.substring(0, x);
						ctx.httpc_port = CastUtil.cint(host.substring(x + 1));
					} else {
						ctx.httpc_host = host;
					}
				}
				ctx.httpc_url = httpclient.getURI(hookPoint.args[0]);
				ctx.httpc_url = stripQuery(ctx.httpc_url);
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);

				// This transfer only adds headers and does not call the start plugin, unlike the
				// HttpClient helpers.
				transfer(httpclient, ctx, hookPoint.args[0]);
			} catch (Throwable e) {
				ok = false;
			}
		}
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private IHttpClient getProxy(HookArgs hookPoint) {
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = NettyHttpClientFactory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private void transfer(IHttpClient httpclient, TraceContext ctx, Object req) {
		try {

			if (ConfMTrace.mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				if (ctx.mtid != 0) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
			ok = false;
		}
	}

	private String stripQuery(String url) {
		if (url == null)
			return null;
		int y = url.indexOf('?');
		// Only a '?' after the first character cuts the string: "/a?x=1" becomes "/a", while
		// "?x=1" is returned whole.
		if (y > 0) {
			return url.substring(0, y);
		}
		return url;
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// Status comes from the returned response; a null return without an exception, or an
		// earlier failure, yields no end value.
		if (ok && (hookPoint.returnValue != null || thr != null)) {
			try {
				HttpcEndValue httpcEndValue = new HttpcEndValue();

				// The exception is handed to the plugin, yet null is returned.
				if (thr != null) {
					httpcEndValue.exception = thr;
					PluginHttpCallEnd.process(ctx, httpcEndValue);
					return null;
				}

				IHttpClient httpclient = getProxy(hookPoint);
				httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);

				if (httpcEndValue.status >= 400) {
					httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);
				}
				PluginHttpCallEnd.process(ctx, httpcEndValue);

				return httpcEndValue;
			} catch (Throwable e) {
				ok = false;
				Logger.println("A135", 10, e);
			}
		}
		return null;
	}

}
