package valvadex.io;

/**
 * An unchecked wrapper of an I/O failure in DataOutputX or DataInputX, or of a malformed input.
 */
public class DataIOException extends RuntimeException {

	public DataIOException(Throwable cause) {
		super(cause);
	}

	public DataIOException(String message) {
		super(message);
	}
}
