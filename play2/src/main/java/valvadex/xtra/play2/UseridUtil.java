/*
 * Derives a numeric user token from a request's Cookie or a configured header, with overloads for
 * the Java and Scala Play APIs. getUserid decodes the agent's own cookie value with Hexa32 and
 * returns the caller's default when it is missing or invalid. getUseridCustom hashes the value of
 * a named cookie, and getUserFromHeader hashes a configured header; both return 0 when nothing is
 * found. Exceptions in the cookie readers are logged with a code and answered the same way.
 */
package valvadex.xtra.play2;

import play.mvc.Http;

import scala.Option;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class UseridUtil {

	static Configure conf = Configure.getInstance();
	/**
	 * Searched for as a plain substring, so any cookie text containing it matches at its first
	 * occurrence.
	 */
	static final String VALVADEX_R = "VALVADEX";
	
	/**
	 * Takes the text after "VALVADEX" plus one separator char, up to the next ';'. "a=1; VALVADEX=3k9;
	 * b=2" gives "3k9", which Hexa32 then decodes. Cookie headers at or over
	 * trace_user_cookie_limit are ignored.
	 */
	public static long getUserid(Http.RequestHeader req, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return defValue;
			if (cookie.length() >= ConfUser.trace_user_cookie_limit)
				return defValue;

			int x1 = cookie.indexOf(VALVADEX_R);
			if (x1 < 0)
				return defValue;

			String value = null;
			// The ';' search starts at x1, so earlier cookies do not cut the value short; the +1
			// skips the separator after the name.
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + VALVADEX_R.length() + 1);
			}
			// A value Hexa32 cannot decode returns the default without logging.
			try {
				return Hexa32.toLong32(value);
			} catch (Throwable e) {
				return defValue;
			}
		} catch (Throwable t) {
			Logger.println("A153", 10, t.toString());
			return defValue;
		}
	}

	/**
	 * 쿠키에서 특정 키의 값을 추출한다
	 */
	public static long getUseridCustom(Http.RequestHeader req, String key) {
		if (key == null || key.length() == 0) {
			return 0L;
		}
		try {

			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return 0L;

			// The key as a cookie name: at the start or after "; ", followed by '='.
			int x1 = ("; " + cookie).indexOf("; " + key + "=");
			if (x1 < 0)
				return 0L;

			String value = null;
			int x2 = cookie.indexOf(';', x1);

			if (x2 > 0) {
				// Skips the key and its '=' to start at the value.
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null)
				return 0L;
			// The cookie value is hashed, not decoded, so any string gives a token.
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A154", 10, t.toString());
			return 0L;
		}
	}
	
	
	/**
	 * Scala-API counterpart with the same parsing. A null or None Cookie header returns defValue.
	 */
	public static long getUserid(play.api.mvc.Request req, long defValue) {
		try {
			Option<String> cookie = req
					.headers()
					.get("Cookie");
			if (cookie == null || cookie.isEmpty())
				return defValue;
			String cookStr = cookie.get();
			if (cookStr.length() >= ConfUser.trace_user_cookie_limit)
				return defValue;

			// The same plain-substring match on the agent cookie name as the Java overload.
			int x1 = cookStr.indexOf(VALVADEX_R);
			if (x1 < 0)
				return defValue;

			String value = null;
			int x2 = cookStr.indexOf(';', x1);
			if (x2 > 0) {
				value = cookStr.substring(x1 + VALVADEX_R.length() + 1, x2);
			} else {
				value = cookStr.substring(x1 + VALVADEX_R.length() + 1);
			}
			try {
				return Hexa32.toLong32(value);
			} catch (Throwable e) {
				return defValue;
			}
		} catch (Throwable t) {
			Logger.println("A153", 10, t.toString());
			return defValue;
		}
	}


	/**
	 * 쿠키에서 특정 키의 값을 추출한다
	 */
	public static long getUseridCustom(play.api.mvc.Request req, String key) {
		// Empty or null key returns 0 before the header is read.
		if (key == null || key.length() == 0) {
			return 0L;
		}
		try {
			int x1 = -1;
			Option<String> cookie = req.headers().get("Cookie");
			if (cookie == null || cookie.isEmpty())
				return 0L;
			String cookStr = cookie.get();
			// Same "; " prefix trick; x1 is the key's start in cookStr when found.
			x1 = ("; " + cookStr).indexOf("; " + key + "=");
			if (x1 >= 0) {
				String value = null;
				int x2 = cookStr.indexOf(';', x1);
				if (x2 > 0) {
					value = cookStr.substring(x1 + key.length() + 1, x2);
				} else {
					value = cookStr.substring(x1 + key.length() + 1);
				}
				// A match returns the hash of its value; otherwise the method ends with 0.
				if (value != null)

					return HashUtil.hash(value);

			}

			if (cookStr.length() < ConfUser.trace_user_cookie_limit) {
				return 0L;
			}

			return 0L;
		} catch (Throwable t) {
			Logger.println("A154", 10, t.toString());
			return 0L;
		}
	}
	
	
	/**
	 * Hashes the configured header's value; a missing header gives 0.
	 */
	public static long getUserFromHeader(Http.RequestHeader request){
		String ticket = request.getHeader(ConfUser.trace_user_header_key);
		if (ticket != null) {
			return HashUtil.hash(ticket);
		}
		return 0L;
	}
	
	public static long getUserFromHeader(play.api.mvc.Request request){
		// A null or None header gives 0; otherwise its value is hashed.
		Option<String> ticket = request.headers().get(ConfUser.trace_user_header_key);
		if (ticket != null && ticket.isDefined()) {
			return HashUtil.hash(ticket.get());
		}
		return 0L;
	}
}
