package valvadex.util;

import java.util.Iterator;

/**
 * Enumeration of String keys, as the String-keyed collections return it.
 */
public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();

	static StringEnumer of(Iterable<String> keys) {
		final Iterator<String> it = keys.iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}
}
