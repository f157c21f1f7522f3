/*
 * Adds, for each live pool registered under className, its idle count and its total minus idle as
 * active, under a hash of the pool's name. Names are cached per pool object in poolUrlMap, which
 * holds at most 100 entries. The idle getter is probed once and remembered in jeus for all later
 * pools and calls. ok counts down on thrown exceptions and on pools with no usable size, and at
 * zero process returns false.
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
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class JeusConnPool implements IConnPoolObject {
	public static String className = "JeusConnPool";
	static int classNameHash = HashUtil.hash(className);

	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	// 0: not yet detected, 6: getIdlePoolSize, 7: getNumberOfIdleConnections
	private static int jeus = 0;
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

		if (ConfPool.jeus_pool_enabled == false)
			return false;

		if (ConfPool.pool_detail_enabled)
			detail.clear();
		
		if (ok <= 0)
			return false;

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			// The class name is registered on every call, so the fallback key has its text before
			// any pool uses it.
			DataTextAgent.DBC.add(classNameHash, className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				int poolHash = System.identityHashCode(pool);
				IntString jdbcUrl = poolUrlMap.get(poolHash);

				// First sighting of this pool object: its name is read once, with className used
				// when getName returns null.
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = ReflectUtil.getString(pool, "getName");
					if (jdbcUrl.v2 != null) {
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.DBC.add(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						DataTextAgent.DBC.add(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}
				int total = ReflectUtil.getInt(pool, "getCurrentPoolSize");
				// A negative total marks a pool that cannot report its size. The pool is skipped
				// and spends a try, and the log line is written only when the last try is spent.
				if(total < 0) {
					ok--;
					if(ok <= 0) {
						Logger.println("JEUS-POOL", 10,
							"JEUS Connection Pool hasn't getCurrentPoolSize : " + pool.getClass().getName());
					}
					continue;
				}
				int idle = 0;
				switch (jeus) {
					case 0:
						idle = ReflectUtil.getInt(pool, "getIdlePoolSize");
						if (idle >= 0) {
							jeus = 6;
						} else {
							idle = ReflectUtil.getInt(pool, "getNumberOfIdleConnections");
							jeus = 7;
						}
	
						break;
					case 6:
						idle = ReflectUtil.getInt(pool, "getIdlePoolSize");
						break;
					case 7:
						idle = ReflectUtil.getInt(pool, "getNumberOfIdleConnections");
						break;
					default:
						break;
				}
				// For a total of 10 with 3 idle, 7 go to active; unlike the other readers, zero
				// values are added too.
				int act = total - idle;
				db_num_active.add(jdbcUrl.v1, act);
				db_num_idle.add(jdbcUrl.v1, idle);
				if (ConfPool.pool_detail_enabled)
					detail.intern(jdbcUrl.v2).add(act, idle);
			}
			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(className, detail);
			return true;
		} catch (Exception t) {
			ok--;
			Logger.println("JEUS", 10, t.toString());
		}
		return false;
	}
}
