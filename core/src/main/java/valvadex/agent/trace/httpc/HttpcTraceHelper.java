/*
 * Routes each HTTP-client hook to a helper chosen by the hooked class name, and falls back to a
 * default helper for classes that are not registered. The registry is filled once in the static
 * initializer. start returns the helper whose start ran, or null when that start returned false.
 * HttpcEndValue carries what a helper's end reports.
 */
package valvadex.agent.trace.httpc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class HttpcTraceHelper {
	public interface IHelper {
		boolean start(TraceContext ctx, HookArgs hookPoint);

		HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr);
	}

	/**
	 * Filled by a helper's end; a helper may leave fields such as status at zero, as the Play WS
	 * helper does.
	 */
	public static class HttpcEndValue {
		public long pcode;
		public int oid;
		public long seq;
		public int status;
		public String status_reason;
		public Throwable exception;
	}

	/**
	 * Keys are slash-separated class names because put rewrites dots, so dotted and slashed
	 * registrations both match the same lookup form.
	 */
	static Map<String, IHelper> handlers = new HashMap<String, IHelper>();
	private static IHelper defaultObj;
	static {
		put("sun.net.www.protocol.http.HttpURLConnection", new ForHttpURLConnection());
		put("org.apache.commons.httpclient.HttpClient", new ForHttpClient());
		put("org.apache.http.impl.client.InternalHttpClient", new ForHttpClient43());
		put("org.apache.http.impl.client.MinimalHttpClient", new ForHttpClient43());
		put("org.apache.http.impl.client.AbstractHttpClient", new ForHttpClient40());

		put("org/springframework/web/client/AbstractClientHttpRequest", new ForSpringRest());
		put("org/springframework/web/client/Netty4ClientHttpRequest", new ForSpringRest());
		put("org/springframework/web/client/OkHttpClientHttpRequest", new ForSpringRest());

		put("tmax/webt/WebtRemoteService", new ForTpmonitor());
		put("weblogic/wtc/gwt/TuxedoConnection", new ForTpmonitor());
		put("bea/jolt/pool/SessionPool", new ForTpmonitor());
		
		put("play/libs/WS$WSRequestHolder", new ForPlayWSRequest());
		put("play/libs/ws/ning/NingWSRequest", new ForPlayWSRequest());
		put("com/netflix/ribbon/transport/netty/http/LoadBalancingHttpClient", new ForRibbonLB());
		put("io/reactivex/netty/protocol/http/client/HttpClientImpl", new ForNettyHttpRequest());
		
		put("com/sap/conn/jco/JCoFunction", new ForJCoFunction());

		put("org/apache/soap/rpc/Call", new ForApacheSoapRpc());

		defaultObj = new ForDefault();

	}

	static void put(String name, IHelper helper) {
		handlers.put(name.replace('.', '/'), helper);
	}

	public static IHelper start(TraceContext ctx, HookArgs hookPoint) {
		IHelper plug = handlers.get(hookPoint.class1);
		if (plug == null) {
			boolean ok = defaultObj.start(ctx, hookPoint);
			return ok ? defaultObj : null;
		} else {
			boolean ok = plug.start(ctx, hookPoint);
			return ok ? plug : null;
		}
	}

}
