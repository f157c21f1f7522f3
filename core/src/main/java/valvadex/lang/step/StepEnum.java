/*
 * Maps each step class to the one-byte code that Step.toBytes writes before each step body, and
 * turns that code back into a step when reading.
 */
package valvadex.lang.step;

import valvadex.io.DataIOException;

/**
 * The type codes of the steps, and the empty step of each code for Step.toObjects.
 */
public class StepEnum {
	/**
	 * These codes are part of the byte layout, so changing one breaks reading bytes written with
	 * the old code.
	 */
	public static final byte MESSAGE = 1;
	public static final byte SQL = 2;
	public static final byte HTTPC = 3;
	public static final byte METHOD = 4;
	public static final byte SOCKET = 5;
	public static final byte ACTIVE_STACK = 6;
	public static final byte SECURE_MSG = 7;

	/**
	 * Returns a fresh, empty step for read to fill; any code outside 1..7 throws DataIOException
	 * out of Step.toObjects.
	 */
	public static Step create(byte type) {
		switch (type) {
		case MESSAGE:
			return new MessageStep();
		case SQL:
			return new SqlStepX();
		case HTTPC:
			return new HttpcStepX();
		case METHOD:
			return new MethodStepX();
		case SOCKET:
			return new SocketStep();
		case ACTIVE_STACK:
			return new ActiveStackStep();
		case SECURE_MSG:
			return new SecureMsgStep();
		default:
			throw new DataIOException("unknown step type " + type);
		}
	}
}
