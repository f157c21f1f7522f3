/*
 * Static helpers that treat a null array as empty.
 */
package valvadex.util;

/**
 * Null-safe array checks.
 */
public class ArrayUtil {
	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * Returns 0 for null instead of throwing, so a loop bound can use it directly.
	 */
	public static int len(long[] a) {
		return a == null ? 0 : a.length;
	}
}
