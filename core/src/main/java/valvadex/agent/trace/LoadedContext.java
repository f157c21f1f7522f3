package valvadex.agent.trace;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The data sources the application looked up through JNDI, held weakly.
 */
public class LoadedContext {
	private static Map<Object, Boolean> sources = new WeakHashMap<Object, Boolean>();

	public static synchronized void put(Object dataSource) {
		sources.put(dataSource, Boolean.TRUE);
	}
}
