package valvadex.agent.conf.util;

import java.util.Properties;

/**
 * The base settings fetched from the confbase server (ConfBaseClientThread); null when there are
 * none. filetime changes with each new version, which makes Configure reload.
 */
public class BaseConfig {
	public static long filetime;
	public static Properties property;

	/** The base settings with the local ones over them. */
	public static Properties create(Properties local) {
		Properties p = new Properties();
		Properties base = property;
		if (base != null)
			p.putAll(base);
		p.putAll(local);
		return p;
	}
}
