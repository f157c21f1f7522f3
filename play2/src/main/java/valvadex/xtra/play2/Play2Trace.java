/*
 * Bridges the agent's Play 2 hooks to request tracing. start sends a Java-API Http.Context to
 * Play2TraceJava and any other request object to Play2TraceScala, and each fills the TraceContext.
 * end closes the trace once a response is known, deferring post for Java F.Promise results until
 * the Result arrives. Static helpers used by both tracers read headers and normalize URIs. The
 * static client-IP header setting is kept in step with configuration through a ConfObserver
 * callback.
 */
package valvadex.xtra.play2;

import play.libs.F;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import scala.Option;

import valvadex.agent.Configure;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.boot.ServiceURLPrefixDetector;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;

public class Play2Trace implements IPlay2Trace {
	
	Play2TraceJava java = new Play2TraceJava();
	Play2TraceScala scala = new Play2TraceScala();
	
	/**
	 * True when a client-IP header key is configured; both tracers then read the client address
	 * from that header instead of the socket, and they clear this flag if reading fails.
	 */
	public static boolean remote_by_header;
	public static String http_remote_ip_header_key;
	static {
		Configure conf = Configure.getInstance();
		remote_by_header = !StringUtil.isEmpty( conf.trace_http_client_ip_header_key);
		http_remote_ip_header_key = conf.trace_http_client_ip_header_key;
		ConfObserver.add( "Play2Trace.class.getName", new Runnable() {
			public void run() {
				String key = Configure.getInstance().trace_http_client_ip_header_key;
				// Acts only when the configured key actually changes, so other configuration
				// reloads leave the flag as it is.
				if( CompareUtil.equals(key, http_remote_ip_header_key) == false ) {
					remote_by_header = !StringUtil.isEmpty( key);
					http_remote_ip_header_key = key;
				}
			}
		});
	}

	
	/**
	 * Java API: returns the first value of the header, or defaultValue when the header is absent
	 * or has no values.
	 */
	public static String header(Http.RequestHeader request, String key, String defaultValue) {
		String[] value = request.headers().get(key);
		return value == null || value.length == 0 ? defaultValue : value[0];
	}
	/**
	 * Scala API: unwraps the Option, falling back to defaultValue when it is null or None.
	 */
	public static String header(play.api.mvc.RequestHeader request, String key,
			String defaultValue) {
		Option<String> val = request.headers().get(key);
		return val != null && val.isDefined() ? val.get() : defaultValue;
	}

	/**
	 * Strips the query string and, if normalization is on, tries prefix normalization first, then
	 * pattern normalization. For example "/a/b?x=1" becomes "/a/b" before normalizing. A null URI
	 * or any error gives "No-Url".
	 */
	static String getRequestURI(String uri) {
		 try {
			if (uri == null) {
				return "No-Url";
			}
			int x = uri.indexOf('?');
			// x > 0 rather than >= 0, so a URI that starts with '?' keeps its text.
			if (x > 0) {
				uri = uri.substring(0, x);
			}
			if (Configure.getInstance().trace_normalize_enabled == false) {
				return uri;
			}
			String new_uri = ServiceURLPrefixDetector.normalize(uri);
			// Reference comparison: the pattern detector runs only when the prefix detector handed
			// back the very same String instance.
			if (new_uri == uri) {
				new_uri = ServiceURLPatternDetector.normalize(uri);
			}
			return new_uri;
		} catch (Throwable t) {
			return "No-Url";
		}
	}
	
	public void start(TraceContext ctx, Object req) {
		if (req instanceof Http.Context) {
			java.start(ctx, req);
		} else {
			scala.start(ctx, req);
		}
	}

	/**
	 * For a Java F.Promise, status and post run inside the map callback when the Result completes,
	 * so timing covers the async work. A Scala promise returns its future after post has run in
	 * finally. Any other result is posted at once and returned unchanged.
	 */
	public Object end(TraceContext ctx, Object result, final PrePost r) {
		// Async contents
		if( result instanceof F.Promise){
			
			return ((play.libs.F.Promise<Result>) result)
					.map(new play.libs.F.Function<Result, Result>() {
						public Result apply(final Result o) {
							ctx.status = o.status();
							r.post();
							return o;
						}
					});
			
		}else if (result instanceof scala.concurrent.impl.Promise) {
			try {
				scala.concurrent.impl.Promise<Result> p = (scala.concurrent.impl.Promise) result;
				return p.future();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				r.post();
			}
		}
		r.post();	
		return result;
	}
	/**
	 * The reject methods build Play responses: a redirect for a URL, and a 200 carrying the given
	 * text or HTML.
	 */
	public Object rejectUrl(String url){
		return Controller.redirect(url);
	}

	public Object rejectText(String message) {
		return Controller.ok(message);
	}

	public Object rejectHtml(String html) {
		return Controller.ok(html);
	}
	public String toString() {
		return getClass().getName();
	}
}
