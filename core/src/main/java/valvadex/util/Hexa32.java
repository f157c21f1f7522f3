package valvadex.util;

/**
 * Ids as base-32 text (digits 0-9a-v), read as unsigned so negative ids round-trip too.
 */
public class Hexa32 {
	public static String toString32(long v) {
		return Long.toUnsignedString(v, 32);
	}

	/**
	 * Throws NumberFormatException on text that isn't base-32.
	 */
	public static long toLong32(String s) {
		return Long.parseUnsignedLong(s, 32);
	}
}
