/*
 * Declares a lookup that returns a header value by its key.
 */
package valvadex.agent.trace.httpc;

public interface HttpHeaderProxy {
	public String header(String key);
}
