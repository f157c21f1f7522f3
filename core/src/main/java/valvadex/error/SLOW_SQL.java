package valvadex.error;

/**
 * The error of an SQL that ran longer than profile_error_sql_time_max (TraceSQL).
 */
public class SLOW_SQL extends Error {
	public static final SLOW_SQL o = new SLOW_SQL();

	private SLOW_SQL() {
		super("slow sql", null, false, false);
	}
}
