package valvadex.util;

import java.util.Iterator;

/**
 * Enumeration of long keys, as the long-keyed collections return it.
 */
public interface LongEnumer {
	boolean hasMoreElements();

	long nextLong();

	static LongEnumer of(Iterable<Long> keys) {
		final Iterator<Long> it = keys.iterator();
		return new LongEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public long nextLong() {
				return it.next();
			}
		};
	}
}
