/*
 * Sums live Jedis pool statistics across every pool object that ConPool tracks under
 * RedisJedisPool's class name, and reads each value by reflection.
 */
package valvadex.perfx.jedis;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.RedisJedisPool;
import valvadex.agent.trace.ConPool;
import valvadex.agent.util.ReflectUtil;

public class Proxy {
	public static class Result {
		public int numActive;
		public int numIdle;
		public int poolCount;
		public long maxBorrowWaitTimeMillis;
		public int numWaiters;
	}

	static String className = RedisJedisPool.className;

	public static Result readCount() {
		Result r = new Result();
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				// The referent may already have been garbage collected; such entries are skipped
				// and not counted in poolCount.
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				r.numActive += ReflectUtil.getInt(pool, "getNumActive");
				r.numIdle += ReflectUtil.getInt(pool, "getNumIdle");
				r.numWaiters += ReflectUtil.getInt(pool, "getNumWaiters");
				// The wait time is the largest value across all pools, not a sum.
				r.maxBorrowWaitTimeMillis = Math.max(r.maxBorrowWaitTimeMillis, ReflectUtil.getLong(pool, "getMaxBorrowWaitTimeMillis"));
				r.poolCount++;
			}
		} catch (Throwable e) {
			// A failure is logged, and the totals gathered up to that point are still returned;
			// with no pools, every field stays zero.
			Logger.println("A207", 10, e.toString());
		}
		return r;
	}
}
