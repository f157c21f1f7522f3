/*
 * Traces an outgoing HTTP call made through a Play WS request object. start gets a proxy client
 * for the hooked object's class and reads the URL from the first hook argument. It then derives
 * host and port from that URL, caching them by URL hash, normalizes the URL, adds trace headers
 * and runs the start plugin on the request. end passes the outcome to the end plugin. Any
 * exception in either step sets ok to false; after that, start only records class and method and
 * end returns null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.Play2HttpClientFactory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.agent.trace.httpc.HttpcTraceHelper.IHelper;
import valvadex.util.CastUtil;
import valvadex.util.IntKeyLinkedMap;

public class ForPlayWSRequest implements IHelper {

	/**
	 * Holds the parsed host and port for each URL string hash, up to 500 entries; only URLs that
	 * have a path slash after the host are stored.
	 */
	IntKeyLinkedMap<ADDR> urlTable = new IntKeyLinkedMap<ADDR>().setMax(500);
	private boolean ok = true;
	/**
	 * Proxy clients keyed by the identity hash of the hooked object's class, shared by all
	 * instances and capped at five.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		try {
			if (ok == false) {
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
			} else if (hookPoint.args != null && hookPoint.args.length > 0) {

				IHttpClient httpclient = getProxy(hookPoint);

				ctx.httpc_url = httpclient.getURI(hookPoint.args[0]);

				int hash = ctx.httpc_url.hashCode();

				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				} else {
					ADDR addr = urlTable.get(hash);
					if (addr == null) {
						addr = new ADDR();
						int posColon = ctx.httpc_url.indexOf(':');
						if (posColon >= 0) {
							int posPath = ctx.httpc_url.indexOf("/", posColon + 3);
							// With no path slash the placeholder address is not cached, so the
							// same URL is parsed again on the next call.
							if (posPath < 0) {
								addr.host = "unknown";
								addr.port = 0;
							} else {
								String hostport = ctx.httpc_url.substring(posColon + 3, posPath);
								int posPort = hostport.indexOf(":");
								if (posPort > 0) {
									addr.host = hostport.substring(0, posPort);
									addr.port = CastUtil.cint(hostport.substring(posPort + 1));
								} else {
									// A colon at index 4 means a four-letter scheme such as
									// "http", which gets port 80, and at index 5 "https", which gets
									// 443. Any other scheme without an explicit port gets 0.
									addr.port = posColon == 4 ? 80 : posColon == 5 ? 443 : 0;
									addr.host = hostport;
								}
								urlTable.put(hash, addr);
							}
						}
					}
					ctx.httpc_host = addr.host;
					ctx.httpc_port = addr.port;

				}
				// Normalization runs after parsing, so the cache keys and the host come from the
				// raw URL.
				ctx.httpc_url = RemoteNormalizer.normalize(ctx.httpc_url);
				transfer(httpclient, ctx, hookPoint.args[0]);

			}
		} catch (Exception e) {
			ok = false;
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
			synchronized (this) {
				httpclient = Play2HttpClientFactory.create(hookPoint.this1.getClass().getClassLoader());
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
		if (ok == false || (hookPoint.returnValue == null && thr == null))
			return null;
		try {

			HttpcEndValue httpcEndValue = new HttpcEndValue();

			if (thr != null) {
				httpcEndValue.exception = thr;
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			} else {
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return httpcEndValue;
			}

		} catch (Throwable e) {
			ok = false;
			Logger.println("A132", 10, e);
		}
		return null;
	}
}
