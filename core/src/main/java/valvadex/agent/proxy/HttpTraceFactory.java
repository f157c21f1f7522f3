package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

/**
 * Makes the servlet tracer of the extension jar http for the container's class loader;
 * when it can't be loaded, one that does nothing.
 */
public class HttpTraceFactory {
	public static IHttpTrace create(ClassLoader loader) {
		Object o = ExtLoader.create("http", "valvadex.xtra.http.HttpTrace", loader);
		return o instanceof IHttpTrace ? (IHttpTrace) o : new IHttpTrace() {
			public String getParameter(Object req, String key) {
				return null;
			}

			public String getHeader(Object req, String key) {
				return null;
			}

			public void start(TraceContext ctx, Object req, Object res) {
			}

			public void end(TraceContext ctx, Object req, Object res) {
			}

			public void rejectText(Object res, String text) {
			}

			public void rejectHtml(Object res, String html) {
			}

			public void rejectUrl(Object res, String url) {
			}
		};
	}
}
