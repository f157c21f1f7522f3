/*
 * Carries out the IHttpClient calls on objects whose classes the agent does not link, by calling
 * their methods by name through ExtLoader or plain reflection. A missing value gives null or 0
 * rather than an exception.
 */
package valvadex.javassist.util.proxy;

import valvadex.agent.proxy.ExtLoader;
import valvadex.agent.proxy.IHttpClient;

/**
 * Reads RxNetty's HttpClientRequest and HttpClientResponse, and Ribbon's Server, by reflection.
 * The host is the server's "host:port", or else the request's Host header.
 */
public class NettyHttpClientFactory implements IHttpClient {
	/**
	 * The class loader is not used, and each call returns a new instance.
	 */
	public static IHttpClient create(ClassLoader loader) {
		return new NettyHttpClientFactory();
	}

	public String getHost(Object o) {
		// The server's host and port take priority; the Host header is read only when getHostPort
		// yields null.
		Object hostPort = ExtLoader.call(o, "getHostPort");
		if (hostPort != null)
			return (String) hostPort;
		Object headers = ExtLoader.call(o, "getHeaders");
		try {
			// Any failure in the reflective headers.get("Host") call gives null.
			return headers == null ? null
					: (String) headers.getClass().getMethod("get", String.class).invoke(headers, "Host");
		} catch (Throwable t) {
			return null;
		}
	}

	public int getPort(Object o) {
		// The port is not reported separately here.
		return 0;
	}

	public String getURI(Object req) {
		return (String) ExtLoader.call(req, "getUri");
	}

	public void addHeader(Object req, String key, String value) {
		ExtLoader.call2(req, "withHeader", key, value);
	}

	public int getStatus(Object res) {
		Object code = ExtLoader.call(res, "getStatus", "code");
		// A null code is reported as 0.
		return code == null ? 0 : (Integer) code;
	}

	public String getStatusReason(Object res) {
		return (String) ExtLoader.call(res, "getStatus", "reasonPhrase");
	}
}
