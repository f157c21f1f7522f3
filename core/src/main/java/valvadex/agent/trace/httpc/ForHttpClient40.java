/*
 * Traces a call whose first two hook arguments are a target host and a request. It works through
 * an IHttpClient proxy built for the hooked object's class loader and cached per class. start
 * records host, port and normalized path, adds trace headers and calls the start plugin; end reads
 * the status from the returned response. A failure clears the instance-wide ok flag, after which
 * start records the class and method name and end returns null.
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

public class ForHttpClient40 implements HttpcTraceHelper.IHelper {

	private boolean ok = true;

	/**
	 * Static, so shared by all instances; keyed by the identity hash code of the hooked object's
	 * class and bounded with setMax(5).
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		try {
			if (!ok) {
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
			} else if (hookPoint.args != null && hookPoint.args.length >= 2) {
				IHttpClient httpclient = getProxy(hookPoint);
				ctx.httpc_host = httpclient.getHost(hookPoint.args[0]);
				ctx.httpc_port = httpclient.getPort(hookPoint.args[0]);
				ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				}
				transfer(httpclient, ctx, hookPoint.args[0], hookPoint.args[1]);
				return true;
			}
		} catch (Exception e) {
			ok = false;
			// The exception text becomes the URL for this call, since the null check below then
			// leaves it in place.
			ctx.httpc_url = e.toString();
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
			// Only creation and storing happen under this instance's lock; the lookup above runs
			// without it.
			synchronized (this) {
				httpclient = HttpClient43Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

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
			// Reached whether or not headers were added; an exception from any step clears ok
			// without logging.
			PluginHttpCallStart.process(ctx, httpclient, host, req);
		} catch (Throwable e) {
			ok = false;
		}
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// Status is read from the returned response; a null return without an exception yields no
		// end value.
		if (ok && (hookPoint.returnValue != null || thr != null)) {
			try {
				HttpcEndValue httpcEndValue = new HttpcEndValue();

				// The exception is handed to the plugin, but null is returned rather than the
				// value.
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
				Logger.println("A133", 10, e);
			}
		}
		return null;
	}

}
