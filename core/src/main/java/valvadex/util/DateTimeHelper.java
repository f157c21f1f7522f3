/*
 * Formats epoch-millisecond times as text in one fixed time zone, and reads the hour of day and
 * the weekday in that zone. Every formatting method goes through format, which builds a new
 * SimpleDateFormat on each call, so no formatter is shared between threads. The calendar methods
 * likewise create their own Calendar per call.
 */
package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time text for one time zone. Safe for use from several threads.
 */
public class DateTimeHelper {
	private static final String[] WEEK_DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	private final TimeZone zone;

	private DateTimeHelper(TimeZone zone) {
		this.zone = zone;
	}

	public static DateTimeHelper getDateTimeHelper(TimeZone zone) {
		return new DateTimeHelper(zone);
	}

	public String yyyymmdd(long time) {
		return format("yyyyMMdd", time);
	}

	public String hhmmss(long time) {
		return format("HH:mm:ss", time);
	}

	public String ymdhms(long time) {
		return format("yyyyMMddHHmmss", time);
	}

	public String timestamp(long time) {
		return format("yyyy-MM-dd HH:mm:ss.SSS", time);
	}

	public int getHour(long time) {
		Calendar c = Calendar.getInstance(zone);
		c.setTimeInMillis(time);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * The short English day name ("Sun" .. "Sat") of a "yyyyMMdd" date.
	 */
	public String getWeekDay(String yyyymmdd) {
		Calendar c = Calendar.getInstance(zone);
		// Clearing first resets the time-of-day fields, so only the year, month and day set below
		// determine the result.
		c.clear();
		// Calendar months are zero-based, so "01".."12" become 0..11; text shorter than 8
		// characters throws StringIndexOutOfBoundsException.
		c.set(Integer.parseInt(yyyymmdd.substring(0, 4)), Integer.parseInt(yyyymmdd.substring(4, 6)) - 1,
				Integer.parseInt(yyyymmdd.substring(6, 8)));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
		// WEEK_DAYS.
		return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	private String format(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(zone);
		return f.format(new Date(time));
	}
}
