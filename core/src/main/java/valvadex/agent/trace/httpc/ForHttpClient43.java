/*
 * Traces a call whose first two hook arguments are a target host and a request. It uses an
 * IHttpClient proxy created for the hooked object's class loader and cached per class. start
 * records host and port when a host is found, then the normalized path, then adds trace headers
 * and calls the start plugin. end reports the response status or the exception to the end plugin.
 * Any failure clears this instance's ok flag, after which start falls back to the class name and
 * end returns null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.HttpClient43Factory;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.IntKeyLinkedMap;

public class ForHttpClient43 implements HttpcTraceHelper.IHelper {
	/**
	 * Static cache shared by all instances, keyed by the identity hash code of the hooked class
	 * and bounded with setMax(20).
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		if (ok) {
			try {
				if (hookPoint.args == null || hookPoint.args.length < 2) {
					// Too few arguments returns early without setting url, unlike the class-name
					// fallback below.
					return true;
				}

				IHttpClient httpclient = getProxy(hookPoint);
				String host = httpclient.getHost(hookPoint.args[0]);
				int port = httpclient.getPort(hookPoint.args[0]);
				// A null host leaves the context's host and port unchanged.
				if (host != null) {
					ctx.httpc_host = host;
					ctx.httpc_port = port;
				}

				ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				}
				transfer(httpclient, ctx, hookPoint.args[0], hookPoint.args[1]);
				return true;
			} catch (Exception e) {
				// The exception is not logged here, and url is left to the class-name fallback
				// below.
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
				httpclient = HttpClient43Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private boolean ok = true;

	private void transfer(IHttpClient httpclient, TraceContext ctx, Object host, Object req) {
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
			PluginHttpCallStart.process(ctx, httpclient, host, req);
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
			ok = false;
		}
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// A null return with no exception gives no end value; an exception is passed to the
		// plugin, but null is still returned.
		if (ok && (hookPoint.returnValue != null || thr != null)) {
			try {
				HttpcEndValue httpcEndValue = new HttpcEndValue();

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
