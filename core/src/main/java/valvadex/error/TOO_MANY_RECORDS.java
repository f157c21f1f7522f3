package valvadex.error;

/**
 * The error of a result set read past profile_error_jdbc_fetch_max rows (TraceSQL).
 */
public class TOO_MANY_RECORDS extends Error {
	public static final TOO_MANY_RECORDS o = new TOO_MANY_RECORDS();

	private TOO_MANY_RECORDS() {
		super("too many fetched records", null, false, false);
	}
}
