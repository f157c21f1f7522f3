package valvadex.util;

/**
 * Text form of arbitrary application objects.
 */
public class ObjectUtil {
	/**
	 * null stays null; a toString that throws gives the class name instead.
	 */
	public static String toString(Object o) {
		if (o == null)
			return null;
		try {
			return o.toString();
		} catch (Throwable t) {
			return o.getClass().getName();
		}
	}
}
