package valvadex.agent.proxy;

/**
 * Reads the request of Play's Java WS client by reflection: its full URL, and headers added to
 * it. The response status is not read.
 */
public class Play2HttpClientFactory implements IHttpClient {
	public static IHttpClient create(ClassLoader loader) {
		return new Play2HttpClientFactory();
	}

	public String getHost(Object req) {
		return null;
	}

	public int getPort(Object req) {
		return 0;
	}

	public String getURI(Object req) {
		return (String) ExtLoader.call(req, "getUrl");
	}

	public void addHeader(Object req, String key, String value) {
		ExtLoader.call2(req, "setHeader", key, value);
	}

	public int getStatus(Object res) {
		return 0;
	}

	public String getStatusReason(Object res) {
		return null;
	}
}
