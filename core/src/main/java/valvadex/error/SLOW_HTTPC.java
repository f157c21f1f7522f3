package valvadex.error;

/**
 * An outgoing HTTP call slower than its threshold.
 */
public class SLOW_HTTPC extends Error {
	public static final SLOW_HTTPC o = new SLOW_HTTPC("slow http call");

	private SLOW_HTTPC(String message) {
		super(message);
	}
}
