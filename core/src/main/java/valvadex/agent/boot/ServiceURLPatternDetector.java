/*
 * Keeps one RemoteURLPattern built from trace_normalize_urls plus every templated Spring mapping
 * path collected so far. addNewControlClass adds paths to found and marks them dirty; build(false)
 * then rebuilds. A change to trace_normalize_urls forces a rebuild. normalize reads pattern
 * without a lock, and build swaps in a whole new object.
 */
package valvadex.agent.boot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import valvadex.agent.Configure;
import valvadex.agent.trace.httpc.util.RemoteURLPattern;
import valvadex.lang.conf.ConfObserver;

/**
 * Maps a service URL onto its pattern ("/user/7" to "/user/{id}"): the trace_normalize_urls and the
 * "{...}" mappings of the Spring controllers that AdHocReqMapManager finds.
 */
public class ServiceURLPatternDetector {
	private static Configure conf = Configure.getInstance();
	private static LinkedHashSet<String> found = new LinkedHashSet<String>();
	private static String urls;
	private static boolean dirty = true;
	private static RemoteURLPattern pattern;
	static {
		build(true);
		ConfObserver.add(ServiceURLPatternDetector.class.getName(), new Runnable() {
			public void run() {
				if (!conf.trace_normalize_urls.equals(urls))
					build(true);
			}
		});
	}

	public static String normalize(String uri) {
		return pattern.normalize(uri);
	}

	/** Takes the mapping paths of a controller class; true when a new pattern was found. */
	public static synchronized boolean addNewControlClass(Class c) {
		String[] base = paths(c.getAnnotations());
		// A class without a mapping gets one empty base, so its method paths stand alone instead
		// of being dropped.
		if (base.length == 0)
			base = new String[] { "" };
		boolean added = false;
		Method[] methods = c.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			String[] p = paths(methods[i].getAnnotations());
			for (int j = 0; j < base.length; j++) {
				for (int k = 0; k < p.length; k++) {
					// Example: class "/user" and method "{id}" give "/user/{id}". A method path
					// that already starts with "/" is appended as is.
					String path = base[j] + (p[k].startsWith("/") ? p[k] : "/" + p[k]);
					// Only templated paths are kept, and add returns false for a path already
					// seen, so a repeat does not count as new.
					if (path.indexOf('{') >= 0 && found.add(path))
						added = true;
				}
			}
		}
		dirty = dirty || added;
		return added;
	}

	/** Rebuilds the patterns when something changed, or always when force. */
	public static synchronized void build(boolean force) {
		if (!force && !dirty)
			return;
		urls = conf.trace_normalize_urls;
		StringBuilder sb = new StringBuilder(urls);
		for (String s : found)
			sb.append(',').append(s);
		pattern = new RemoteURLPattern(sb.toString());
		dirty = false;
	}

	private static String[] paths(Annotation[] annos) {
		for (int i = 0; i < annos.length; i++) {
			String n = annos[i].annotationType().getName();
			if (n.startsWith("org.springframework.web.bind.annotation.") && n.endsWith("Mapping")) {
				try {
					String[] v = (String[]) annos[i].annotationType().getMethod("value").invoke(annos[i]);
					// The first Spring *Mapping annotation that can be read wins. An empty value()
					// falls back to path(), and a failing call moves on to the next annotation.
					return v.length > 0 ? v : (String[]) annos[i].annotationType().getMethod("path").invoke(annos[i]);
				} catch (Throwable t) {
				}
			}
		}
		return new String[0];
	}
}
