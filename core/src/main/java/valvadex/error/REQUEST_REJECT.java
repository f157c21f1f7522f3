package valvadex.error;

/**
 * A request rejected by the agent.
 */
public class REQUEST_REJECT extends Error {
	public REQUEST_REJECT(String message) {
		super(message);
	}
}
