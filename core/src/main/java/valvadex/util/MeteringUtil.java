package valvadex.util;

import valvadex.lang.H1;

/**
 * A ring of one-second buckets; subclasses create and clear the bucket objects.
 */
public abstract class MeteringUtil<T> {
	private static final int BUCKET_SIZE = 301;

	private final Object[] table = new Object[BUCKET_SIZE];
	private long second = System.currentTimeMillis() / 1000L;

	public MeteringUtil() {
		for (int i = 0; i < BUCKET_SIZE; i++) {
			table[i] = create();
		}
	}

	protected abstract T create();

	protected abstract void clear(T o);

	public synchronized T getCurrentBucket() {
		return bucket(position());
	}

	/**
	 * Hands the buckets of the last period seconds, the current one first, to the handler.
	 */
	public synchronized void search(int period, H1<T> h) {
		int pos = position();
		period = Math.min(period, BUCKET_SIZE - 1);
		for (int i = 0; i < period; i++) {
			h.process(bucket((pos - i + BUCKET_SIZE) % BUCKET_SIZE));
		}
	}

	/**
	 * Moves to the current second, clearing the buckets of the seconds skipped since the last call.
	 */
	private int position() {
		long now = System.currentTimeMillis() / 1000L;
		long steps = Math.min(now - second, BUCKET_SIZE);
		for (long i = 1; i <= steps; i++) {
			clear(bucket((int) ((second + i) % BUCKET_SIZE)));
		}
		if (steps > 0)
			second = now;
		return (int) (second % BUCKET_SIZE);
	}

	@SuppressWarnings("unchecked")
	private T bucket(int i) {
		return (T) table[i];
	}
}
