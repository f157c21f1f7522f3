package valvadex.error;

/**
 * A JDBC connection that was never closed.
 */
public class CONNECTION_NOT_CLOSE extends Error {
	public static final CONNECTION_NOT_CLOSE instance = new CONNECTION_NOT_CLOSE("connection not closed");

	public CONNECTION_NOT_CLOSE(String message) {
		super(message);
	}
}
