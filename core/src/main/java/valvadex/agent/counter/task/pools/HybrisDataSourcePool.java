/*
 * Reads connection counts by reflection from every live pool registered under className. It adds
 * them to the active and idle maps it is handed, keyed by the hash of each pool's ID, or of
 * className when getID returns null. When detail is on, a per-name map is cleared at the start of
 * each call, filled in the loop and passed to DBPoolClassUtil. ok is a failure budget shared by
 * all calls: each thrown error spends one, and at zero process returns false at once.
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

public class HybrisDataSourcePool implements IConnPoolObject {
	public static String className = "HyrisDataSourcePool";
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

		if (ConfPool.hybris_pool_enabled == false)
			return false;

		if (ConfPool.pool_detail_enabled)
			detail.clear();

		if (ok <= 0)
			return false;

		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				// Entries are weak references; a pool that has been collected yields null and is
				// skipped.
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				String name = ReflectUtil.getString(pool, "getID");
				int poolHash = 0;
				if (name != null) {
					poolHash = HashUtil.hash(name);
					DataTextAgent.DBC.add(poolHash, name);
				} else {
					poolHash = classNameHash;
					name = className;
					DataTextAgent.DBC.add(classNameHash, className);
				}
				
				int act = ReflectUtil.getInt(pool, "getNumInUse");
				if (act > 0)
					db_num_active.add(poolHash, act);
				// A reading of zero or below adds nothing to the two maps, though it still goes
				// into detail.
				int idle = ReflectUtil.getInt(pool, "getMaxAllowedPhysicalOpen");
				if (idle > 0)
					db_num_idle.add(poolHash, idle);
				
				if(ConfPool.pool_detail_enabled)
					detail.intern(name).add(act, idle);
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
