package valvadex.util;

/**
 * Splits packed numbers into their halves.
 */
public class BitUtil {
	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(int v) {
		return v & 0xffff;
	}
}
