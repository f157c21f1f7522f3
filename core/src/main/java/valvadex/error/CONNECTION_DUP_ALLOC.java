package valvadex.error;

/**
 * A JDBC connection used by more than one thread at a time.
 */
public class CONNECTION_DUP_ALLOC extends Error {
	public CONNECTION_DUP_ALLOC(String message) {
		super(message);
	}
}
