package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Null-tolerant string helpers for configuration values and names.
 */
public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToEmpty(String s) {
		return trimEmpty(s);
	}

	public static String toLower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	/**
	 * The first max characters of s.
	 */
	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String removeWhitespace(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Removes c from both ends, e.g. "\"jdbc/ds\"" with '"' gives "jdbc/ds".
	 */
	public static String strip(String s, char c) {
		if (s == null)
			return null;
		int b = 0;
		int e = s.length();
		while (b < e && s.charAt(b) == c)
			b++;
		while (e > b && s.charAt(e - 1) == c)
			e--;
		return s.substring(b, e);
	}

	/**
	 * The part before the first delim, or all of s without one.
	 */
	public static String cutOut(String s, String delim) {
		int x = s.indexOf(delim);
		return x < 0 ? s : s.substring(0, x);
	}

	/**
	 * The part after the last c, or all of s without one.
	 */
	public static String cutLastString(String s, char c) {
		return s.substring(s.lastIndexOf(c) + 1);
	}

	/**
	 * The trimmed key and value around the first delim, or just s when it has none.
	 */
	public static String[] divKeyValue(String s, String delim) {
		int x = s.indexOf(delim);
		if (x < 0)
			return new String[] { s };
		return new String[] { s.substring(0, x).trim(), s.substring(x + delim.length()).trim() };
	}

	/**
	 * Splits at each delimiter character and drops empty tokens; null gives no tokens.
	 */
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = st.nextToken();
		}
		return out;
	}

	/**
	 * Splits at each whole delim and drops empty tokens, e.g. "/a//b" with "/" gives "a", "b";
	 * null gives no tokens.
	 */
	public static String[] split(String s, String delim) {
		List<String> out = new ArrayList<String>();
		int pos = 0;
		while (s != null && pos <= s.length()) {
			int x = s.indexOf(delim, pos);
			if (x < 0)
				x = s.length();
			if (x > pos)
				out.add(s.substring(pos, x));
			pos = x + delim.length();
		}
		return out.toArray(new String[out.size()]);
	}

	public static String[] split(String s, char c) {
		return split(s, String.valueOf(c));
	}
}
