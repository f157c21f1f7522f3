/*
 * Declares the request data that tracing code reads: header and parameter names and values, URI,
 * URL, method, query string, content type and remote address. It also sets the character encoding
 * and returns a numeric user token.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	public Enumeration getHeaderNames();

	public Enumeration getParameterNames();

	public String getHeader(String key);

	public String getParameter(String key);
	
	public String getRequestURI();
	
	public StringBuffer getRequestURL();
	
	public String getMethod();
	
	public String getQueryString();
	
	public String getContentType();
	
	public String getRemoteAddr();
	
	public void setCharacterEncoding(String encoding);
	
	public long getUserToken() ;
	
}
