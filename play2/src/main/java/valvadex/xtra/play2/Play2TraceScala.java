/*
 * Fills a TraceContext from a Scala-API play.api.mvc.Request, following the same sequence as the
 * Java tracer. It sets the service name, method, URI, host, client IP, user token, user agent,
 * mtrace caller ids and an optional header dump. Host text comes from request.domain(). The POID
 * header is read without checking mtrace_enabled. Errors outside the inner try blocks are caught
 * at the top and printed at most once per 10 seconds, throttled by this class's own last_log.
 */
package valvadex.xtra.play2;

import play.api.mvc.Headers;

import scala.Option;
import scala.collection.Iterator;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Play2TraceScala {

	Configure conf = Configure.getInstance();

	public void start(TraceContext ctx, Object req) {

		play.api.mvc.Request request = null;
		try {
			request = (play.api.mvc.Request) req;
			// service_name is the normalized path without query; http_query keeps the raw URI.
			ctx.service_name = Play2Trace.getRequestURI(request.uri());
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = request.method();
			ctx.http_query = request.uri();
			// Host comes from the request's domain, not a raw header lookup, and is registered
			// with DataTextAgent under its hash.
			ctx.http_host = request.domain();
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}

			try {
				// A failure converting the address also skips the user-token switch, since both
				// sit in one try block.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
				// 1: ip, 2: cookie, 3: header, 4: custom cookie key
				switch (ConfUser.trace_user_method) {
				case ConfUser.IP:
					ctx.userToken = ctx.remoteIp;
					MeterUsers.add((ctx.userToken));
					break;
				case ConfUser.COOKIE:
					ctx.userToken = UseridUtil.getUserid(request, ctx.remoteIp);
					MeterUsers.add((ctx.userToken));
					break;
				case ConfUser.HEADER:
					ctx.userToken = UseridUtil.getUserFromHeader(request);
					MeterUsers.add((ctx.userToken));
					break;
				case ConfUser.JSESSION:
					ctx.userToken = UseridUtil.getUseridCustom(request, ConfUser.trace_user_jsession_key);
					MeterUsers.add((ctx.userToken));
					break;
				default:
					ctx.userToken = 0L;
				}

			} catch (Throwable e) {
			}

			if (conf.trace_useragent_enabled) {
				// No inner try here, so an exception in this step jumps to the outer catch and
				// skips the caller-link step and the header dump.
				ctx.userAgentString = Play2Trace.header(request, "User-Agent", null);
				if (ctx.userAgentString != null) {
					ctx.userAgent = HashUtil.hash(ctx.userAgentString);
					DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
				}
			}
			// Only static-content status gates the POID lookup here; stat_mtrace_enabled still
			// gates the spec URL.
			if (ctx.isStaticContents == false) {
				try {
					String poid = Play2Trace.header(request, ConfMTrace._trace_mtrace_poid_key, null);
					if (poid != null) {
						ctx.setCallerPOID(poid);
						String mstt = Play2Trace.header(request, ConfMTrace._trace_mtrace_caller_key, null);
						if (mstt != null) {
							ctx.setTransferMTID_CALLERTX(mstt);
						}

						if(ConfMTrace.stat_mtrace_enabled){
							String val = Play2Trace.header(request, ConfMTrace._trace_mtrace_spec_key1, null);
							if (val != null && val.length() > 0) {
								ctx.setTransferSPEC_URL1(val);
							}
						}
					}
				} catch (Throwable e) {

				}
			}
			dump(request, ctx);
		} catch (Throwable t) {
			final long now = System.currentTimeMillis();
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
		}

	}

	/**
	 * Separate from the Java tracer's last_log, so each class throttles its own stack traces.
	 */
	static long last_log;

	private String getRemoteAddr(play.api.mvc.RequestHeader request) {
		try {
			if (Play2Trace.remote_by_header) {
				String addr = Play2Trace.header(request, Play2Trace.http_remote_ip_header_key, null);
				if (addr == null) {
					return "0.0.0.0";
				}
				return addr;
			}
			return request.remoteAddress();
		} catch (Throwable t) {
			Play2Trace.remote_by_header = false;
			return "0.0.0.0";
		}
	}

	/**
	 * Dumps headers only when profiling is enabled and the prefix is null or occurs anywhere in
	 * service_name. Each header becomes one line, cut to 1024 characters.
	 */
	private static void dump(play.api.mvc.RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled) {
			if (conf.profile_http_header_url_prefix == null
					|| ctx.service_name.indexOf(conf.profile_http_header_url_prefix) >= 0) {
				Headers headers = req.headers();
				Iterator<String> en = headers.keys().iterator();
				if (en == null)
					return;
				int start_time = ctx.getElapsedTime();
				int hash = HashUtil.hash("HTTP-HEADERS");
				DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");

				MessageStep step = new MessageStep();
				step.hash = hash;
				step.start_time = start_time;

				StringBuilder vb = new StringBuilder();

				while (en.hasNext()) {
					String key = en.next();
					// value.toString() renders the Scala Option itself, so each line shows the
					// Option form (for example Some(...)) rather than the bare header value.
					Option<String> value = headers.get(key);
					vb.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024))
							.append("\n");
				}
				step.desc = vb.toString();
				ctx.profile.addTail(step);
			}
		}
	}

}
