/*
 * Traces a call made through a Netty-based HTTP client proxy. start reads the host from the first
 * hook argument and the URL from the second, using a proxy client created once per hooked class.
 * It strips the query, normalizes the URL and adds trace headers to the second argument. end reads
 * the status, and for errors the reason, from the return value. A failure in start, transfer or
 * end sets ok to false, which disables tracing for this instance.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.agent.trace.httpc.HttpcTraceHelper.IHelper;
import valvadex.javassist.util.proxy.NettyHttpClientFactory;
import valvadex.util.CastUtil;
import valvadex.util.IntKeyLinkedMap;

public class ForRibbonLB implements IHelper {
	private boolean ok = true;
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {

		// At least three arguments are required, although only the first two are read.
		if (ok && hookPoint.args != null && hookPoint.args.length > 2) {
			try {
				IHttpClient httpclient = getProxy(hookPoint);

				String host = httpclient.getHost(hookPoint.args[0]);
				if(host!=null) {
					// A host of "svc:8080" becomes host "svc" and port 8080; without a colon only
					// the host is set and the port keeps its earlier value.
					int x = host.indexOf(':');
					if(x>=0) {
						ctx.httpc_host = host.substring(0,x);
						ctx.httpc_port=CastUtil.cint(host.substring(x+1));
					}else {
						ctx.httpc_host = host;
					}
				}
				ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
				ctx.httpc_url = stripQuery(ctx.httpc_url);
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
				transfer(httpclient,ctx, hookPoint.args[1]);
			} catch (Throwable e) {
				ctx.httpc_url = e.toString();
				e.printStackTrace();
				ok = false;
			}
		}
		if(ctx.httpc_url==null)
			ctx.httpc_url=hookPoint.class1;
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

	private void transfer(IHttpClient httpclient,TraceContext ctx, Object req) {
		try {
			if (ConfMTrace.mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key,
						TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1,
							ctx.transferSPEC_URL1());
				}
				if (ctx.mtid != 0) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key,
							ctx.transferMTID_CALLERTX());
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
			// A header failure is only logged here, so this start still completes, but later start
			// calls skip parsing and end returns null.
			ok = false;
		}
	}

	// Drops the query string from the URL.
	private String stripQuery(String url) {
		if (url == null)
			return null;
		int y = url.indexOf('?');
		// Because the test is y > 0, a URL that begins with '?' is returned whole.
		if (y > 0)
			return url.substring(0, y);
		else
			return url;
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok == false || (hookPoint.returnValue == null && thr == null))
			return null;

		try {
			HttpcEndValue httpcEndValue = new HttpcEndValue();

			if (thr != null) {
				httpcEndValue.exception = thr;
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			}
			IHttpClient httpclient = getProxy(hookPoint);
			httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);
			// Only statuses of 400 and above read the reason text: 404 fetches it, while 200
			// leaves status_reason null.
			if (httpcEndValue.status >= 400) {
				httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);
			}
			PluginHttpCallEnd.process(ctx, httpcEndValue);
			return httpcEndValue;

		} catch (Throwable e) {
			ok = false;
			Logger.println("A135", 10, e);
		}
		return null;
	}
}
