package valvadex.agent.proxy;

import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;

/**
 * Makes the Play 2.4 tracer of the extension jar play2 for Play's class loader; when it can't be
 * loaded, one that reads nothing, makes no reject result and ends the transaction at once.
 */
public class Play2TraceFactory {
	public static IPlay2Trace create(ClassLoader loader) {
		Object o = ExtLoader.create("play2", "valvadex.xtra.play2.Play2Trace", loader);
		return o instanceof IPlay2Trace ? (IPlay2Trace) o : new IPlay2Trace() {
			public void start(TraceContext ctx, Object req) {
			}

			public Object end(TraceContext ctx, Object result, PrePost r) {
				r.post();
				return result;
			}

			public Object rejectUrl(String url) {
				return null;
			}

			public Object rejectText(String message) {
				return null;
			}

			public Object rejectHtml(String html) {
				return null;
			}
		};
	}
}
