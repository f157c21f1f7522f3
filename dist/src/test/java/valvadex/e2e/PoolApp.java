package valvadex.e2e;

import redis.clients.jedis.JedisPool;

/** Holds two Jedis pools while the agent's PerfX threads read them. */
public class PoolApp {
	public static void main(String[] args) throws Exception {
		JedisPool a = new JedisPool(2, 3), b = new JedisPool(4, 5);
		Sleeper.main(args);
		System.out.println(a.getNumActive() + b.getNumActive());
	}
}
