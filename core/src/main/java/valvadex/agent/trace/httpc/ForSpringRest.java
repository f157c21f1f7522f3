/*
 * Traces outgoing Spring client HTTP calls in two steps that share one helper instance. start
 * looks up or builds a proxy for the receiver's class, reads host, port and URI from the receiver,
 * normalizes the URL, adds tracing headers and runs the start plugin. end reads the status from
 * the return value and runs the end plugin. An exception in start or a throwable in end clears the
 * instance's ok flag, so later starts record only class.method and later ends return null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.SpringRestFactory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.agent.trace.httpc.HttpcTraceHelper.IHelper;
import valvadex.util.IntKeyLinkedMap;

/**
 * Traces Spring client requests. Host, port and URI all come from the receiver. The args are only
 * checked for count.
 */
public class ForSpringRest implements IHelper {
	/**
	 * Per-instance switch. It is only ever set to false, never back to true.
	 */
	private boolean ok = true;
	/**
	 * Static, so all instances share it. Proxies are keyed by the identity hash of the receiver's
	 * class, and at most five are kept.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {

		try {
			if (ok == false) {
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
			} else if (hookPoint.args != null && hookPoint.args.length >= 2) {

				IHttpClient httpclient = getProxy(hookPoint);
				ctx.httpc_host = httpclient.getHost(hookPoint.this1);
				ctx.httpc_port = httpclient.getPort(hookPoint.this1);
				ctx.httpc_url = httpclient.getURI(hookPoint.this1);

				// normalize gives "" for null or empty input, so the "/" mapping has to come after
				// it.
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
				if ("".equals(ctx.httpc_url))
					ctx.httpc_url = "/";

				// Headers are written onto the receiver request itself.
				transfer(httpclient, ctx, hookPoint.this1);
			}
		} catch (Exception e) {
			ok = false;
			ctx.httpc_url = e.toString();
		}
		// When ok is true but args is null or has fewer than two entries, nothing above sets the
		// URL, so class1 is used.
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
				// The proxy is built from the receiver's own class loader, so the client classes
				// resolve there.
				httpclient = SpringRestFactory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private void transfer(IHttpClient httpclient, TraceContext ctx, Object req) {

		if (ConfMTrace.mtrace_enabled) {
			httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if (ctx.mtid != 0) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());
			}
		}
		PluginHttpCallStart.process(ctx, httpclient, req, req);
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// Nothing is reported when the call neither returned a value nor threw.
		if (ok == false || (hookPoint.returnValue == null && thr == null))
			return null;
		try {

			HttpcEndValue httpcEndValue = new HttpcEndValue();

			// On an exception no status is read, and null is returned after the end plugin runs.
			if (thr != null) {
				httpcEndValue.exception = thr;
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			} else {

				IHttpClient httpclient = getProxy(hookPoint);
				httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);

				// For example, a 404 fetches the reason, while a 200 leaves status_reason null.
				if (httpcEndValue.status >= 400) {
					httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);

				}
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return httpcEndValue;
			}

		} catch (Throwable e) {
			ok = false;
			Logger.println("HTTPC-SPRING", 10, e);
		}
		return null;
	}

}
