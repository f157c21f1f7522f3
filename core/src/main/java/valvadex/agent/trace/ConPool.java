package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.util.StringEnumer;

/**
 * The connection pools the application created, by pool key (the class name the hook was
 * chosen for). The pool constructors call put; the pools are held weakly and the ones
 * collected are dropped.
 */
public class ConPool {
	private static Map<String, List<WeakReference<Object>>> pools =
			new LinkedHashMap<String, List<WeakReference<Object>>>();

	public static synchronized void put(String key, Object pool) {
		List<WeakReference<Object>> list = pools.get(key);
		if (list == null) {
			list = new ArrayList<WeakReference<Object>>();
			pools.put(key, list);
		}
		for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext();) {
			Object o = it.next().get();
			if (o == null)
				it.remove();
			else if (o == pool)
				return;
		}
		list.add(new WeakReference<Object>(pool));
	}

	public static synchronized StringEnumer keys() {
		return StringEnumer.of(new ArrayList<String>(pools.keySet()));
	}

	public static synchronized Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		List<WeakReference<Object>> list = pools.get(key);
		if (list == null)
			return Collections.enumeration(Collections.<WeakReference<Object>> emptyList());
		return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
	}

	public static boolean isEmpty(Enumeration<WeakReference<Object>> en) {
		return en == null || en.hasMoreElements() == false;
	}
}
