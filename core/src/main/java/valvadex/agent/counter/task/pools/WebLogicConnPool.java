/*
 * Reads unavailable and available counts by reflection from each live pool registered under
 * classNameId and adds them as active and idle under a hash of the pool's name. The name comes
 * from getName, then getURL, then the pool's class name. It is cached in three bounded maps keyed
 * by identity hash or name hash. Errors on one pool are swallowed inside the loop, so the other
 * pools are still read. Only failures outside the loop spend a try from ok, out of ten.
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
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class WebLogicConnPool implements IConnPoolObject {

	public static String classNameId = "WebLogicConnPool";

	private static int ok = 10;

	private static IntIntLinkedMap nameMap = new IntIntLinkedMap().setMax(1000);
	private static IntKeyLinkedMap<String> nameStrMap = new IntKeyLinkedMap<String>().setMax(500);
	/**
	 * checkMap keeps when a pool's name was last resolved, so a pool missing from nameMap is
	 * looked up at most once every 21600000 ms, six hours.
	 */
	private static IntLongLinkedMap checkMap = new IntLongLinkedMap().setMax(1000);

	public String id() {
		return classNameId;
	}

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (ConfPool.weblogic_pool_enabled == false)
			return false;

		if (ok <= 0)
			return false;

		if (ConfPool.pool_detail_enabled)
			detail.clear();
		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classNameId);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				try {
					if (pool == null)
						continue;

					int oHash = System.identityHashCode(pool);
					int nameHash = nameMap.get(oHash);
					// A nameHash of 0 means this pool has no cached name yet.
					if (nameHash == 0) {
						long now = System.currentTimeMillis();
						long last = checkMap.get(oHash);
						if (last + 21600000 < now) {
							String poolName = ReflectUtil.getString(pool, "getName");
							if (poolName == null) {
								poolName = ReflectUtil.getString(pool, "getURL");
								if (poolName == null) {
									poolName = pool.getClass().getName();
								}
							}
							nameHash = HashUtil.hash(poolName);
							DataTextAgent.DBC.add(nameHash, poolName);
							nameStrMap.put(nameHash, poolName);
							nameMap.put(oHash, nameHash);
							checkMap.put(oHash, now);
						}
					}

					int numAct = ReflectUtil.getInt(pool, "getNumUnavailable");
					int numIdle = ReflectUtil.getInt(pool, "getNumAvailable");
					// Zero readings are added too; only negative ones are skipped.
					if (numAct >= 0)
						db_num_active.add(nameHash, numAct);
					if (numIdle >= 0)
						db_num_idle.add(nameHash, numIdle);
					if (ConfPool.pool_detail_enabled) {
						String name = nameStrMap.get(nameHash);
						if (ConfPool.pool_detail_enabled)
							detail.intern(name).add(numAct, numIdle);
					}
				} catch (Exception ex) {
				}
			}// end while

			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(classNameId, detail);
			return true;
		} catch (Throwable t) {
			ok--;
			Logger.println("A209", 10, t.toString());
		}
		return false;
	}
}
