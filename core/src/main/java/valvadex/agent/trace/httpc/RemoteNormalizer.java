/*
 * Rewrites outgoing-call URLs into the form used for tracing. A prefix rule is tried first. If it
 * changes nothing, the URL may be trimmed and then pattern-normalized, each step switched on by
 * configuration. The prefix and pattern objects are built at class load and rebuilt by a
 * configuration observer.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.trace.httpc.util.RemoteURLPattern;
import valvadex.agent.trace.httpc.util.RemoteURLPrefix;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;

public class RemoteNormalizer {
	private static RemoteURLPattern pattern;
	private static RemoteURLPrefix prefix;
	static Configure conf = Configure.getInstance();
	static {
		try {

			prefix = new RemoteURLPrefix(conf.trace_httpc_normalize_prefix);
			pattern = new RemoteURLPattern(conf.trace_httpc_normalize_urls);
			ConfObserver.add(RemoteNormalizer.class.getName(), new Runnable() {
				public void run() {
					buildPrefixes();
					buildPatterns();
				}

				// The same reference means nothing changed. Equal contents only adopt the new
				// reference, so the next check is a cheap identity test. Anything else rebuilds
				// the object.
				void buildPrefixes() {
					if (prefix.url_prefix == conf.trace_httpc_normalize_prefix)
						return;
					if (CompareUtil.equals(prefix.url_prefix,
							conf.trace_httpc_normalize_prefix))
						prefix.url_prefix = conf.trace_httpc_normalize_prefix;
					else
						prefix = new RemoteURLPrefix(
								conf.trace_httpc_normalize_prefix);
				}

				void buildPatterns() {
					if (pattern.urls == conf.trace_httpc_normalize_urls)
						return;
					if (CompareUtil.equals(pattern.urls,
							conf.trace_httpc_normalize_urls))
						pattern.urls = conf.trace_httpc_normalize_urls;
					else
						pattern = new RemoteURLPattern(
								conf.trace_httpc_normalize_urls);
				}
			});
		} catch (Throwable t) {
		}
	}

	public static String normalize(String url) {
		if (url == null || url.length() == 0)
			return "";

		String normalizedPrefix = prefix.normalize(url);
		// A result that is a different String object counts as a prefix match and is returned
		// without trimming or patterns.
		if (normalizedPrefix != url) {
			return normalizedPrefix;
		}
		if (conf.trace_httpc_trim_enabled)
			url = trim(url);
		if (conf.trace_httpc_normalize_enabled) {
			return pattern.normalize(url);
		}
		return url;
	}

	// Cuts the URL at the first query or fragment character and drops spaces.
	private static String trim(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		// At most 200 characters are scanned. For example, "/a b?x=1" becomes "/ab", and '=' or
		// '+' also end the URL.
		int len = Math.min(url.length(), 200);
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			switch (c) {
			case '?':
			case '#':
			case '=':
			case '+':
				return sb.toString();
			case ' ':
				continue;
			default:
				sb.append(c);
			}
		}
		return sb.length() == len ? url : sb.toString();
	}

}
