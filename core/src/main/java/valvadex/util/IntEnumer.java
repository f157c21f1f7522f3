package valvadex.util;

import java.util.Iterator;

/**
 * Enumeration of int keys, as the int-keyed collections return it.
 */
public interface IntEnumer {
	boolean hasMoreElements();

	int nextInt();

	static IntEnumer of(Iterable<Integer> keys) {
		final Iterator<Integer> it = keys.iterator();
		return new IntEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public int nextInt() {
				return it.next();
			}
		};
	}
}
