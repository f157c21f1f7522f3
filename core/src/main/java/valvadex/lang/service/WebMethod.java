package valvadex.lang.service;

import valvadex.util.StringIntLinkedMap;

/**
 * The codes of the HTTP methods in a transaction record; an unknown method reads as 0.
 */
public class WebMethod {
	public static final StringIntLinkedMap names = new StringIntLinkedMap();
	static {
		String[] m = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "TRACE", "CONNECT" };
		for (int i = 0; i < m.length; i++)
			names.put(m[i], i + 1);
	}
}
