package valvadex.agent.proxy;

/**
 * Reads one HTTP client library's host, request and response objects, and adds headers to its
 * requests.
 */
public interface IHttpClient {
	public String getHost(Object host);

	public int getPort(Object host);

	public String getURI(Object req);

	public void addHeader(Object req, String key, String value);

	public int getStatus(Object res);

	public String getStatusReason(Object res);
}
