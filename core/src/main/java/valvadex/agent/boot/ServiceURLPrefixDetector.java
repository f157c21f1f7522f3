package valvadex.agent.boot;

import valvadex.agent.Configure;
import valvadex.agent.trace.httpc.util.RemoteURLPrefix;
import valvadex.lang.conf.ConfObserver;

/**
 * Collapses service URLs under a trace_normalize_prefix into that prefix plus "~"; an unchanged
 * URL comes back as the same instance.
 */
public class ServiceURLPrefixDetector {
	private static Configure conf = Configure.getInstance();
	private static RemoteURLPrefix prefix = new RemoteURLPrefix(conf.trace_normalize_prefix);
	static {
		ConfObserver.add(ServiceURLPrefixDetector.class.getName(), new Runnable() {
			public void run() {
				if (prefix.url_prefix != conf.trace_normalize_prefix)
					prefix = new RemoteURLPrefix(conf.trace_normalize_prefix);
			}
		});
	}

	public static String normalize(String uri) {
		return prefix.normalize(uri);
	}
}
