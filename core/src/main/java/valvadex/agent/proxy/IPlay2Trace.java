package valvadex.agent.proxy;

import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;

/**
 * Reads a Play 2 request into the transaction, hands back the result that ends it, and makes
 * reject results; the Play types are kept as Object.
 */
public interface IPlay2Trace {
	public void start(TraceContext ctx, Object req);

	public Object end(TraceContext ctx, Object result, PrePost r);

	public Object rejectUrl(String url);

	public Object rejectText(String message);

	public Object rejectHtml(String html);
}
