package valvadex.error;

/**
 * A transaction slower than its threshold.
 */
public class SLOW_TX extends Error {
	public static final SLOW_TX o = new SLOW_TX("slow transaction");

	private SLOW_TX(String message) {
		super(message);
	}
}
