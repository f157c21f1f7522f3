/*
 * Turns servlet requests and responses into entries on the agent's TraceContext. start derives a
 * normalized service name and stops early for ignored or static URLs; otherwise it records URL,
 * method, host, a user token, referer, user agent, cross-trace headers and optional header and
 * origin-URL profile steps. end reads the response status and appends an encrypted parameter dump,
 * filtered by the service name that start set. The client-IP header key is cached per instance and
 * refreshed by a configuration observer, while servlet3 turns off status reads after a failure in
 * end.
 */
package valvadex.xtra.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.boot.ServiceURLPrefixDetector;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.util.CompareUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class HttpTrace implements IHttpTrace {

	Configure conf = Configure.getInstance();

	/**
	 * Shared by all instances and set on first use, which also registers the "OriginURL" text so
	 * profile steps can refer to it by hash.
	 */
	private static int origin_url_hash;
	
	private boolean remote_by_header;
	private String http_remote_ip_header_key;
	
	public HttpTrace() {
		this.remote_by_header = !StringUtil.isEmpty(conf.trace_http_client_ip_header_key);
		this.http_remote_ip_header_key = conf.trace_http_client_ip_header_key;
		
		// Runs on configuration reload and rewrites both fields only when the header key has
		// changed, so remote_by_header stays in step with the key.
		ConfObserver.add(HttpTrace.class.getName(), new Runnable() {
			public void run() {
				String key = Configure.getInstance().trace_http_client_ip_header_key;
				if (CompareUtil.equals(key, http_remote_ip_header_key) == false) {
					remote_by_header = !StringUtil.isEmpty(key);
					http_remote_ip_header_key = key;
				}
			}
		});

	}

	/**
	 * Returns null for any content type containing "multipart" and on any failure, including a
	 * request object that is not an HttpServletRequest.
	 */
	public String getParameter(Object req, String key) {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			String ctype = request.getContentType();
			if (ctype != null) {
				if (ctype.indexOf("multipart") >= 0) {
					return null;
				}
			}
			return request.getParameter(key);
		} catch (Throwable t) {
			return null;
		}
	}

	public String getHeader(Object req, String key) {
		HttpServletRequest request = (HttpServletRequest) req;
		return request.getHeader(key);
	}

	public void start(TraceContext ctx, Object req, Object res) {
		try {
			Configure conf = Configure.getInstance();

			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;

			setServiceNameFromURI(ctx, request);
			// The hash comes from the normalized name, so trace_ignore_url_set must hold hashes of
			// normalized names.
			ctx.service_hash = HashUtil.hash(ctx.service_name);

			// Each of the three static checks returns early, leaving user, referer, cross-trace
			// and profile data unrecorded for that request.
			if (conf.trace_ignore_url_set.contains(ctx.service_hash)) {
				ctx.isStaticContents = true;
				return;
			}

			if (conf._is_trace_ignore_url_prefix && ctx.service_name.startsWith(conf.trace_ignore_url_prefix)) {
				ctx.isStaticContents = true;
				return;
			}
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			if (ctx.isStaticContents) {
				return;
			}

			// request url, method, query, content type and host
			ctx.http_url = request.getRequestURL();
			ctx.http_method=request.getMethod();
			ctx.http_query=request.getQueryString();
			ctx.http_content_type = request.getContentType();
			ctx.http_host = request.getHeader("host");
			if(ctx.http_host!=null) {
				ctx.http_host_hash=HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}
			
			// set user
			try {
				// If the address cannot be converted, the catch below skips the rest of this
				// block, so userToken keeps its prior value and the request encoding is not set.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
				// Every branch except default adds its token to MeterUsers; COOKIE passes remoteIp
				// as the fallback that getUserid returns when the Cookie header is at or over its
				// length limit.
				switch (ConfUser.trace_user_method) {
				case ConfUser.IP:// REMOTE_ADDR
					ctx.userToken = ctx.remoteIp;
					MeterUsers.add(ctx.userToken);
					break;
				case ConfUser.COOKIE:// cookie ticket
					ctx.userToken = UseridUtil.getUserid(request, response, ctx.remoteIp);
					MeterUsers.add(ctx.userToken);
					break;
				case ConfUser.HEADER:// REQ_HEADER
					ctx.userToken = UseridUtil.getUserFromHeader(request);
					MeterUsers.add(ctx.userToken);
					break;
				case ConfUser.JSESSION:// JSESSION
					ctx.userToken = UseridUtil.getUseridCustom(request, response, ConfUser.trace_user_jsession_key);
					MeterUsers.add(ctx.userToken);
					break;
				default:
					ctx.userToken = 0L;
					break;
				}
				// Set here, before end reads parameters, because the servlet API ignores an
				// encoding set after parameters have been parsed.
				if(conf._has_request_encoding) {
					request.setCharacterEncoding(conf.http_request_encoding);
				}
			} catch (Throwable e) {
			}
			
			if (conf.trace_referer_enabled) {
				String referer = request.getHeader("referer");
				if (referer != null) {
					ctx.referer=HashUtil.hash(referer);
					DataTextAgent.REFERER.add(ctx.referer, referer);
				}
			}
			
			if (conf.trace_useragent_enabled) {
				String userAgent = request.getHeader("User-Agent");
				if(userAgent!=null) {
					ctx.userAgent=HashUtil.hash(userAgent);
					ctx.userAgentString = userAgent;
					DataTextAgent.USERAGENT.add(ctx.userAgent, userAgent);
				}
			}
			
			// The caller tx and spec headers are read only when a caller poid header is present;
			// the custom trace header is checked regardless.
			try {
				// read the caller poid from the request header
				if (ConfMTrace.mtrace_enabled) {
					String poid = request.getHeader(ConfMTrace._trace_mtrace_poid_key);
					if (poid != null) {
						ctx.setCallerPOID(poid);
						String mstt = request.getHeader(ConfMTrace._trace_mtrace_caller_key);
						if (mstt != null) {
							ctx.setTransferMTID_CALLERTX(mstt);
						}
						if (ConfMTrace.stat_mtrace_enabled) {
							String val = request.getHeader(ConfMTrace._trace_mtrace_spec_key1);
							if (val != null && val.length() > 0) {
								ctx.setTransferSPEC_URL1(val);
							}
						}
					}
					if (ConfMTrace._custom_trace_header_enabled) {
						String custid = request.getHeader(ConfMTrace.custum_trace_header_key);
						if (custid != null) {
							ctx.customTrace(custid);
						}
					}
					// Gives the transaction a new mtid only if none was already set, for example
					// by a caller header above.
					if (ConfMTrace.mtrace_alltx_enabled && ctx.mtid==0) {
						ctx.mtid = KeyGen.next();
						ctx.mtid_build_checked = true;
					}
				}
			} catch (Throwable e) {
			}
			
			// origin_url is set by setServiceNameFromURI only when normalization changed the name,
			// so this step appears only for normalized URLs.
			if (ctx.origin_url != null && conf.profile_origin_url_enabled) {
				MessageStep m = new MessageStep();

				if (origin_url_hash == 0) {
					origin_url_hash = HashUtil.hash("OriginURL");
					DataTextAgent.MESSAGE.add(origin_url_hash, "OriginURL");
				}
				m.hash = origin_url_hash;
				m.desc = ctx.origin_url;
				ctx.profile.add(m);

			}
			
			if (conf.profile_http_header_enabled) {
				// A null prefix matches all services; otherwise the prefix may appear anywhere in
				// the name, since indexOf is used rather than startsWith.
				if (conf.profile_http_header_url_prefix==null || ctx.service_name.indexOf(conf.profile_http_header_url_prefix) >= 0) {
					Enumeration en = request.getHeaderNames();
					if (en != null) {
						int start_time = ctx.getElapsedTime();
						int hash = HashUtil.hash("HTTP-HEADERS");
						DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
						MessageStep step = new MessageStep();
						step.hash = hash;
						step.start_time = start_time;
	
						StringBuilder vb = new StringBuilder();
						// Each header becomes one "key=value" line with the value cut to 1024
						// characters; keys in the ignore list are written as "key=#" so their
						// values never enter the profile.
						while (en.hasMoreElements()) {
							String key = (String) en.nextElement();
							vb.append(key).append("=");
							if (conf.profile_http_header_ignore_keys.hasKey(key) == false) {
								vb.append(StringUtil.limiting(request.getHeader(key), 1024)).append("\n");
							} else {
								vb.append("#\n");
							}
						}
						step.desc = vb.toString();
						ctx.profile.add(step);
					}
				}
			}
			
		} catch (Throwable e) {
		}
	}

	/**
	 * Path parameters after ';' are dropped, so "/a/b;jsessionid=1" becomes "/a/b"; a ';' at index
	 * 0 is kept. Reference comparison tells whether a detector returned a new string: the pattern
	 * detector runs only if the prefix detector returned the same object. On any exception the
	 * possibly trimmed uri is used as is.
	 */
	private void setServiceNameFromURI(TraceContext ctx, HttpServletRequest request) {
		String uri = request.getRequestURI();
		try {
			if (uri == null) {
				ctx.service_name = "no-url";
			} else {
				int x = uri.indexOf(';');
				if (x > 0) {
					uri = uri.substring(0, x);
				}
				if (conf.trace_normalize_enabled) {
					ctx.service_name = ServiceURLPrefixDetector.normalize(uri);
					if (ctx.service_name == uri) {
						ctx.service_name = ServiceURLPatternDetector.normalize(uri);
					}
					if (ctx.service_name != uri) {
						ctx.origin_url = uri;
					}
				} else {
					ctx.service_name = uri;
				}
			}
		} catch (Throwable t) {
			ctx.service_name = uri;
		}
	}

	/**
	 * Uses the configured header when present, else the socket address. An exception clears
	 * remote_by_header, and it stays cleared until the configured key changes, since the observer
	 * acts only on a change.
	 */
	private String getRemoteAddr(HttpServletRequest request) {
		try {
			if (remote_by_header) {
				String addr = request.getHeader(http_remote_ip_header_key);
				return addr != null ? addr : request.getRemoteAddr();
			} else {				
				return request.getRemoteAddr();
			}
		} catch (Throwable t) {
			remote_by_header = false;
			return "0.0.0.0";
		}
	}

	/**
	 * Starts true; the first exception in end clears it for this instance, after which status is
	 * no longer read.
	 */
	private boolean servlet3 = true;

	/**
	 * Any throwable here, including one from dumpParameter, clears servlet3.
	 */
	public void end(TraceContext ctx, Object req, Object res) {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			HttpServletResponse response = (HttpServletResponse) res;
			if (servlet3)
				ctx.status = response.getStatus();
			// HTTP PARAMETERS
			dumpParameter(request, ctx);			
		} catch (Throwable t) {
			servlet3 = false;
		}
	}

	public void rejectText(Object res, String text) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			response.getWriter().println(text);
		} catch (Throwable e) {
			// Failures are logged under a fixed code rather than thrown, so a rejection never
			// interrupts the caller.
			Logger.println("A500", 10, e.getMessage());
		}
	}

	public void rejectHtml(Object res, String html) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			// Content type comes from throttle configuration; the charset is fixed as UTF8.
			response.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			response.setCharacterEncoding("UTF8");
			response.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
	}

	public void rejectUrl(Object res, String url) {
		try {
			HttpServletResponse response = (HttpServletResponse) res;
			response.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
	}

	/**
	 * Runs only when parameter profiling is on and the service name contains the configured
	 * prefix, or the prefix is null; a configured key list limits the dump to those names.
	 */
	private static void dumpParameter(HttpServletRequest request, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_parameter_enabled) {
			if (conf.profile_http_parameter_url_prefix==null ||
					ctx.service_name.indexOf(conf.profile_http_parameter_url_prefix) >= 0) {
				if (conf.profile_http_parameter_keys!=null) {
					doDump(request, ctx, conf.profile_http_parameter_keys);
				} else {
					doDump(request, ctx);
				}
			}
		}
	}
	
	/**
	 * Dumps every parameter name with its first value cut to 1024 characters, then adds the
	 * encrypted text at the tail of the profile.
	 */
	private static void doDump(HttpServletRequest request, TraceContext ctx) { 
		Enumeration en = request.getParameterNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		}
	}

	/**
	 * Only listed keys that have a value are written; absent keys are skipped, so a request with
	 * none of them yields an empty string and a null value.
	 */
	private static void doDump(HttpServletRequest request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;

		StringBuilder vb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = request.getParameter(key);
			if (value != null) {
				vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
			}
		}
		BYTE crc = new BYTE();
		step.value = encrypt(vb.toString(), crc);
		step.crc = crc.value;
		ctx.profile.addTail(step);		
	}
	
	/**
	 * An empty string gives null and leaves crc untouched; otherwise the bytes use the platform
	 * default charset before ParamSecurity fills crc.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0) {
			return null;
		}
		byte[] b = p.getBytes();
		return ParamSecurity.encrypt(b, crc);
	}
	

}
