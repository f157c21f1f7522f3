package valvadex.util;

import java.util.TimeZone;

/**
 * The date helper for GMT+9, the default zone of the exception warnings.
 */
public class DateUtilGmt9 {
	public static final DateTimeHelper helper = DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone("GMT+9"));
}
