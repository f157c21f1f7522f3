/*
 * Reads in-use and available counts by reflection from every live pool registered under className.
 * It adds them to the active and idle maps under the single hash of className, so all pools share
 * one key and their names are not kept. No detail map is built. Each thrown error spends one of
 * ten tries in ok; once they are gone, process returns false without reading any pool.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.agent.util.ReflectUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class JBossConnPool implements IConnPoolObject {
	public static String className = "JBossConnPool";
	
	static int classNameHash = HashUtil.hash(className);
	private static int ok = 10;

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (ConfPool.jboss_pool_enabled == false)
			return false;

		if (ok <= 0)
			return false;

		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				DataTextAgent.DBC.add(classNameHash, className);
				int act = ReflectUtil.getInt(pool, "getInUseCount");
				if (act > 0)
					db_num_active.add(classNameHash, act);
				int idle = ReflectUtil.getInt(pool, "getAvailableCount");
				if (idle > 0)
					db_num_idle.add(classNameHash, idle);
			}
			return true;
		} catch (Throwable t) {
			ok--;
			Logger.println("A207", 10, t.toString());
		}

		return false;
	}
}
