package valvadex.xtra.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class UseridUtil {

	static Configure conf = Configure.getInstance();
	private static final String VALVADEX_R = "VALVADEX";
	
	/**
	 * The value starts one character after "VALVADEX", skipping '=', and runs to the next ';'. For
	 * example, "a=1; VALVADEX=k3; b=2" gives "k3". When the value is unreadable and the Cookie
	 * header is at or over the limit, defValue is returned instead of adding another cookie.
	 */
	public static long getUserid(HttpServletRequest req, HttpServletResponse res, long defValue) {
		try {
			String cookie = req.getHeader("Cookie");
			if (cookie != null) {
				int x1 = cookie.indexOf(VALVADEX_R);
				if (x1 >= 0) {
					String value = null;
					int x2 = cookie.indexOf(';', x1);
					if (x2 > 0) {
						value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
					} else {
						value = cookie.substring(x1 + VALVADEX_R.length() + 1);
					}
					try {
						return Hexa32.toLong32(value);
					} catch (Throwable e) {
					}
				}
				if (cookie.length() >= ConfUser.trace_user_cookie_limit) {
					return defValue;
				}
			}
			Cookie c = new Cookie(VALVADEX_R, Hexa32.toString32(KeyGen.next()));
			// Integer.MAX_VALUE seconds keeps the cookie effectively permanent.
			c.setMaxAge(Integer.MAX_VALUE);
			c.setPath("/");
			if (ConfUser._has_user_domain) {
				c.setDomain(ConfUser.trace_user_cookie_domain);
			}
			res.addCookie(c);
			// The newly issued id is only seen from the next request on, so this request counts as
			// user 0.
			return 0;
		} catch (Throwable t) {
			Logger.println("A502", 10, "" + t);
			return 0;
		}
	}
	

/**
 * Parsed the same way as the VALVADEX cookie, but the raw value is hashed instead of decoded.
 */
public static long getUseridCustom(HttpServletRequest req, HttpServletResponse res, String key) {
		
		if (key == null || key.length() == 0)
			return 0;

		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return 0;

			// The key as a cookie name: at the start or after "; ", followed by '='.
			int x1 = ("; " + cookie).indexOf("; " + key + "=");
			if (x1 < 0)
				return 0;

			String value = null;
			int x2 = cookie.indexOf(';', x1);

			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}

			if (value == null)
				return 0;

			return HashUtil.hash(value);

		} catch (Throwable t) {
			Logger.println("A503", 10, "" + t);
			return 0;
		}

	}

	public static long getUserFromHeader(HttpServletRequest req) {
		String ticket = req.getHeader(ConfUser.trace_user_header_key);
		// A missing or empty header gives 0.
		if (ticket != null && ticket.length() > 0) {
			return HashUtil.hash(ticket);
		}
		return 0;
	}
}
