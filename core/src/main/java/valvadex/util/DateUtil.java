package valvadex.util;

import java.util.TimeZone;

/**
 * The agent's clock and its text forms in the local time zone.
 */
public class DateUtil {
	public static final DateTimeHelper helper = DateTimeHelper.getDateTimeHelper(TimeZone.getDefault());

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * A monotonic clock in ms for measuring durations.
	 */
	public static long systime() {
		return System.nanoTime() / 1000000L;
	}

	public static String timestamp() {
		return helper.timestamp(currentTime());
	}

	public static String timestamp(long time) {
		return helper.timestamp(time);
	}

	public static String hhmmss(long time) {
		return helper.hhmmss(time);
	}

	public static String ymdhms(long time) {
		return helper.ymdhms(time);
	}

	public static String yyyymmdd(long time) {
		return helper.yyyymmdd(time);
	}
}
