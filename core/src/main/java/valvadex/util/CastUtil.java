package valvadex.util;

/**
 * Loose conversions of values read by reflection, JMX or text.
 */
public class CastUtil {
	/**
	 * Numbers give their int value and text is parsed; anything else, or bad text, gives 0.
	 */
	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o == null)
			return 0;
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
