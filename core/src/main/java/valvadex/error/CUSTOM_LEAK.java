package valvadex.error;

/**
 * An object that was opened and not closed within the transaction.
 */
public class CUSTOM_LEAK extends Error {
	public static final CUSTOM_LEAK o = new CUSTOM_LEAK("custom leak");

	private CUSTOM_LEAK(String message) {
		super(message);
	}
}
