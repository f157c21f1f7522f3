/*
 * Reads active and idle counts by reflection from each live pool registered under className. It
 * adds them to the two maps under the one hash of className, so all pools share a key and a single
 * detail entry. Detail is cleared at the start of each call and handed to DBPoolClassUtil after
 * the loop. Each thrown error spends one of ten tries in ok, after which process returns false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.agent.util.ReflectUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class RedisJedisPool implements IConnPoolObject {
	public static String className = "RedisJedisPool";
	static int classNameHash = HashUtil.hash(className);
	private static int ok = 10;

	public String id() {
		return className;
	}

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (ConfPool.jedis_pool_enabled == false)
			return false;

		if (ConfPool.pool_detail_enabled)
			detail.clear();

		if (ok <= 0)
			return false;

		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				DataTextAgent.DBC.add(classNameHash, className);
				int act = ReflectUtil.getInt(pool, "getNumActive");
				if (act > 0)
					db_num_active.add(classNameHash, act);
				int idle = ReflectUtil.getInt(pool, "getNumIdle");
				if (idle > 0)
					db_num_idle.add(classNameHash, idle);
				
				// A pool whose two readings sum to zero or less is left out of detail.
				if(ConfPool.pool_detail_enabled && (act+idle) > 0)
					detail.intern(className).add(act, idle);
			}
			if(ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(className, detail);
			return true;
		} catch (Throwable t) {
			ok--;
			Logger.println("A207", 10, t.toString());
		}

		return false;
	}
}
