package valvadex.error;

/**
 * A response whose HTTP status marks an error.
 */
public class STATUS_ERROR extends Error {
	public static final STATUS_ERROR o = new STATUS_ERROR("status error");

	private STATUS_ERROR(String message) {
		super(message);
	}
}
