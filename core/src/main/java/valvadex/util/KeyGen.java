package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random ids (transaction ids, user tokens, sequence keys) and random numbers.
 */
public class KeyGen {
	public static long next() {
		return ThreadLocalRandom.current().nextLong();
	}

	public static int rand(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}

	public static long rand(long bound) {
		return ThreadLocalRandom.current().nextLong(bound);
	}
}
