package valvadex.util;

/**
 * Null-safe equality and ordering used by comparators.
 */
public class CompareUtil {
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int compareTo(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/**
	 * null sorts before any text.
	 */
	public static int compareTo(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		return b == null ? 1 : a.compareTo(b);
	}
}
