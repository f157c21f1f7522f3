package valvadex.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Number and date text by pattern.
 */
public class FormatUtil {
	/**
	 * A Date is formatted with a date pattern, anything else as a number with a decimal pattern.
	 */
	public static String print(Object value, String pattern) {
		if (value instanceof Date)
			return new SimpleDateFormat(pattern).format((Date) value);
		return new DecimalFormat(pattern).format(value);
	}

	public static String prt2(double value) {
		return print(value, "#,##0.00");
	}

	public static String p000(int value) {
		return print(value, "000");
	}
}
