/*
 * Adapts Spring's client request and response to IHttpClient by reflection. Each of the host, port
 * and path getters calls getURI again and reads one part of the java.net.URI, so a null URI yields
 * null or 0.
 */
package valvadex.agent.proxy;

import java.net.URI;

/**
 * Reads Spring's ClientHttpRequest and ClientHttpResponse by reflection; host, port and path
 * all come from the request's URI.
 */
public class SpringRestFactory implements IHttpClient {
	public static IHttpClient create(ClassLoader loader) {
		return new SpringRestFactory();
	}

	public String getHost(Object req) {
		URI uri = (URI) ExtLoader.call(req, "getURI");
		return uri == null ? null : uri.getHost();
	}

	public int getPort(Object req) {
		URI uri = (URI) ExtLoader.call(req, "getURI");
		// URI.getPort returns -1 when the URI names no port, so -1 can come back here, unlike the
		// 0 for a null URI.
		return uri == null ? 0 : uri.getPort();
	}

	public String getURI(Object req) {
		URI uri = (URI) ExtLoader.call(req, "getURI");
		return uri == null ? null : uri.getPath();
	}

	public void addHeader(Object req, String key, String value) {
		ExtLoader.call2(ExtLoader.call(req, "getHeaders"), "add", key, value);
	}

	public int getStatus(Object res) {
		Object code = ExtLoader.call(res, "getRawStatusCode");
		return code == null ? 0 : (Integer) code;
	}

	public String getStatusReason(Object res) {
		return (String) ExtLoader.call(res, "getStatusText");
	}
}
