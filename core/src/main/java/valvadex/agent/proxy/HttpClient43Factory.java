/*
 * Adapts Apache HttpClient 4.x host, request and response objects to IHttpClient by naming their
 * methods for ExtLoader to call reflectively, so no HttpClient type is linked here. The loader
 * passed to create is not used.
 */
package valvadex.agent.proxy;

/**
 * Reads Apache HttpClient 4.x calls by reflection: the HttpHost, the HttpRequest and the
 * HttpResponse.
 */
public class HttpClient43Factory implements IHttpClient {
	public static IHttpClient create(ClassLoader loader) {
		return new HttpClient43Factory();
	}

	public String getHost(Object host) {
		return (String) ExtLoader.call(host, "getHostName");
	}

	public int getPort(Object host) {
		Object port = ExtLoader.call(host, "getPort");
		// A null result gives 0 rather than failing when it is unboxed.
		return port == null ? 0 : (Integer) port;
	}

	public String getURI(Object req) {
		return (String) ExtLoader.call(req, "getRequestLine", "getUri");
	}

	public void addHeader(Object req, String key, String value) {
		ExtLoader.call2(req, "addHeader", key, value);
	}

	public int getStatus(Object res) {
		Object code = ExtLoader.call(res, "getStatusLine", "getStatusCode");
		return code == null ? 0 : (Integer) code;
	}

	public String getStatusReason(Object res) {
		return (String) ExtLoader.call(res, "getStatusLine", "getReasonPhrase");
	}
}
