package redis.clients.jedis;

/** A stand-in for Jedis' pool in the tests: only the getters that the agent's collectors call. */
public class JedisPool {
	private final int active, idle;

	public JedisPool(int active, int idle) {
		this.active = active;
		this.idle = idle;
	}

	public int getNumActive() {
		return active;
	}

	public int getNumIdle() {
		return idle;
	}

	public int getNumWaiters() {
		return 1;
	}

	public long getMaxBorrowWaitTimeMillis() {
		return active * 10;
	}
}
