package valvadex.error;

/**
 * An outgoing HTTP call that failed.
 */
public class HTTPC_ERROR extends Error {
	public static final HTTPC_ERROR instance = new HTTPC_ERROR("http call error");

	private HTTPC_ERROR(String message) {
		super(message);
	}
}
