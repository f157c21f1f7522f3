package valvadex.agent.util;

import java.lang.reflect.Method;

/**
 * Calls a public no-argument getter by name, for pool objects whose classes the agent does not link.
 */
public class ReflectUtil {
	public static String getString(Object o, String method) {
		Object v = call(o, method);
		return v == null ? null : v.toString();
	}

	/** -1 when the method is missing or fails. */
	public static int getInt(Object o, String method) {
		Object v = call(o, method);
		return v instanceof Number ? ((Number) v).intValue() : -1;
	}

	public static long getLong(Object o, String method) {
		Object v = call(o, method);
		return v instanceof Number ? ((Number) v).longValue() : -1;
	}

	private static Object call(Object o, String method) {
		try {
			Method m = o.getClass().getMethod(method);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (Throwable t) {
			return null;
		}
	}
}
