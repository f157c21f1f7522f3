/*
 * Copies up to size keys from the enumeration into a new array and sorts it in natural String
 * order.
 */
package valvadex.util;

import java.util.Arrays;

/**
 * Sorted copies of enumerated keys.
 */
public class SortUtil {
	public static String[] sort(StringEnumer en, int size) {
		String[] out = new String[size];
		for (int i = 0; i < size && en.hasMoreElements(); i++) {
			out[i] = en.nextString();
		}
		Arrays.sort(out);
		return out;
	}
}
