package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

/**
 * Reads a servlet request into the transaction and writes reject answers; the servlet types are
 * kept as Object so that the core never links them.
 */
public interface IHttpTrace {
	public String getParameter(Object req, String key);

	public String getHeader(Object req, String key);

	public void start(TraceContext ctx, Object req, Object res);

	public void end(TraceContext ctx, Object req, Object res);

	public void rejectText(Object res, String text);

	public void rejectHtml(Object res, String html);

	public void rejectUrl(Object res, String url);
}
