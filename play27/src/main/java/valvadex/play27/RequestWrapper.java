/*
 * Adapts a Play Http.Request to the agent's Request interface. It answers URI, method, header,
 * content type and remote address from Play, and gives empty or null for header names, parameter
 * names and parameters. getUserToken turns the configured source into a per-user number. In cookie
 * mode it may leave a new cookie in the public cookie field for Action to send back.
 */
package valvadex.play27;

import java.time.Duration;
import java.util.Enumeration;
import java.util.Optional;

import play.mvc.Http;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.conf.ConfUser;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class RequestWrapper implements Request {
	Http.Request inner;
	public Http.Cookie cookie;

	public RequestWrapper(Http.Request inner) {
		this.inner = inner;
	}

	@Override
	public Enumeration getHeaderNames() {
		return new EmptyEnumeration();
	}

	@Override
	public Enumeration getParameterNames() {
		return new EmptyEnumeration();
	}

	@Override
	public String getHeader(String key) {
		Optional<String> r = inner.header(key);
		// A header that is absent comes back as null.
		return r==null ? null:r.orElse(null);
	}

	@Override
	public String getParameter(String key) {
		return null;
	}

	@Override
	public String getRequestURI() {
		return inner.uri();
	}

	@Override
	public StringBuffer getRequestURL() {
		// Holds only the URI, with no scheme or host, so it matches getRequestURI.
		return new StringBuffer(inner.uri());
	}

	@Override
	public String getMethod() {
		return inner.method();
	}

	@Override
	public String getQueryString() {
		// The part after '?', or null when the URI has none.
		String uri = inner.uri();
		int q = uri.indexOf('?');
		return q < 0 ? null : uri.substring(q + 1);
	}

	@Override
	public String getContentType() {
		Optional<String> r = inner.contentType();
		// A missing content type gives an empty string rather than null.
		return r==null ? "":r.orElse("");
	}

	@Override
	public String getRemoteAddr() {
		return inner.remoteAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {
	}

	Configure conf = Configure.getInstance();
	@Override
	public long getUserToken() {
		// IP hashes the remote address, COOKIE reads or issues the VALVADEX cookie, HEADER hashes a
		// configured header; others and empty values give 0.
		switch (ConfUser.trace_user_method) {
		case ConfUser.HEADER:
			String ticket = getHeader(ConfUser.trace_user_header_key);
			if (ticket != null && ticket.length() > 0) {
				return HashUtil.hash(ticket);
			}
			return 0;
		case ConfUser.IP:
			String addr = inner.remoteAddress();
			if (addr != null && addr.length() > 0) {
				return HashUtil.hash(addr);
			}
			return 0;

		case ConfUser.COOKIE: {
			Http.Cookie c = inner.cookie("VALVADEX");
			if (c != null) {
				// An existing cookie's text is parsed back into the number it was issued from.
				return Hexa32.toLong32(c.value());
			}
			// No tracking cookie yet: create one, to be attached to the response
			Http.CookieBuilder builder = Http.Cookie.builder("VALVADEX", Hexa32.toString32(KeyGen.next()))
				.withMaxAge(Duration.ofSeconds(Integer.MAX_VALUE))
				.withPath("/");
			// The domain is set only when one is configured; otherwise the cookie is host-only.
			if (ConfUser._has_user_domain) {
				builder.withDomain(ConfUser.trace_user_cookie_domain);
			}
			cookie = builder.withSecure(false)
				.withHttpOnly(true)
				.withSameSite(Http.Cookie.SameSite.STRICT)
				.build();
			// A request without the cookie yields 0, and the new token counts only from the next
			// request that returns the cookie.
			return 0;
		}
		default:
			return 0;
		}
	}

}
