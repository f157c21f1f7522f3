/*
 * Fills a TraceContext from a Play Java Http.Context when a request starts. It records the
 * normalized service name and hash, method, full URI, host, client IP, user token, user agent,
 * caller ids from mtrace headers, and optionally a dump of all headers as a profile step. Host and
 * user-agent text is registered with DataTextAgent under its hash. Each optional part runs in its
 * own try block, so a failure there leaves the rest of the context filled. Anything else is caught
 * at the top and printed at most once per 10 seconds.
 */
package valvadex.xtra.play2;

import java.util.Iterator;

import play.mvc.Http;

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

public class Play2TraceJava {

	Configure conf = Configure.getInstance();

	public void start(TraceContext ctx, Object httpCtx) {

		Http.RequestHeader request = null;
		try {
			Http.Context hctx = (Http.Context) httpCtx;
			request = hctx.request();
			// service_name is the normalized path without the query, while http_query below keeps
			// the raw URI with its query.
			ctx.service_name = Play2Trace.getRequestURI(request.uri());
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = request.method();
			ctx.http_query = request.uri();

			ctx.http_host = Play2Trace.header(request, "host", null);
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}

			try {
				// The address string becomes bytes and is read as an int from offset 0. A failure
				// here also skips the user-token switch, because both share this try block.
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
				try {
					ctx.userAgentString = request.getHeader("User-Agent");
					if (ctx.userAgentString != null) {
						ctx.userAgent = HashUtil.hash(ctx.userAgentString);
						DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
					}
				} catch (Throwable e) {
				}
			}
			// Caller-link headers are read only for non-static content with mtrace_enabled set.
			// The caller-tx and spec-URL headers are consulted only when the POID header is
			// present.
			if (ctx.isStaticContents == false) {				
				try{
					if(ConfMTrace.mtrace_enabled){
						String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
						if (poid != null) {
							ctx.setCallerPOID(poid);
							String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
							if (mstt != null) {
								ctx.setTransferMTID_CALLERTX(mstt);
							}
							if(ConfMTrace.stat_mtrace_enabled){
								String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
								if (val != null && val.length() > 0) {
									ctx.setTransferSPEC_URL1(val);
								}
							}
						}						
					}
				}catch(Throwable e){
						
				}
			}
			
			dump(request, ctx);
		} catch (Throwable t) {
			// last_log is static, so stack traces from all calls are throttled together to one per
			// 10000 ms.
			final long now = System.currentTimeMillis();
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
		}

	}

	static long last_log;


	private String getRemoteAddr(Http.RequestHeader request) {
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
	 * Runs only when header profiling is enabled and the prefix is null or appears anywhere in
	 * service_name (indexOf, not startsWith). Each header becomes a "key=value" line with the
	 * value cut to 1024 characters. The step is stamped with the elapsed time at dump and appended
	 * to the profile tail.
	 */
	private static void dump(Http.RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled) {
			if (conf.profile_http_header_url_prefix == null
					|| ctx.service_name.indexOf(conf.profile_http_header_url_prefix) >= 0) {
				Iterator<String> en = req.headers().keySet().iterator();
				if (en == null)
					return;
				int start_time = ctx.getElapsedTime();
				int hash = HashUtil.hash("HTTP-HEADERS");
				// The label text is registered under its hash so the step can carry only the hash.
				DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");

				MessageStep step = new MessageStep();
				step.hash = hash;
				step.start_time = start_time;

				StringBuilder vb = new StringBuilder();

				while (en.hasNext()) {
					String key = en.next();
					String value = req.getHeader(key);
					vb.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024))
							.append("\n");
				}
				step.desc = vb.toString();
				ctx.profile.addTail(step);
			}
		}
	}
}
