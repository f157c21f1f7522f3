package valvadex.error;

/**
 * A transaction whose end was never traced.
 */
public class LOST_TRACE extends Error {
	public static final LOST_TRACE instance = new LOST_TRACE("lost trace");

	private LOST_TRACE(String message) {
		super(message);
	}
}
