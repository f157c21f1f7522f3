/*
 * Reads active and idle counts by reflection from each live pool registered under className. It
 * adds them to the two maps under a hash of the pool's name. The name is read once per pool object
 * and cached by identity hash in poolUrlMap, at most 100 entries, with className as the fallback.
 * When enabled, detail is rebuilt on each call and passed to DBPoolClassUtil. Each thrown error
 * spends one of ten tries in ok, and at zero process returns false.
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
import valvadex.util.StringUtil;

public class TomcatConnPool implements IConnPoolObject {
	public static String className = "TomcatConnnPool";
	static int classNameHash = HashUtil.hash(className);

	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);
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

		if (ConfPool.tomcat_pool_enabled == false)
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

				int poolHash = System.identityHashCode(pool);
				IntString jdbcUrl = poolUrlMap.get(poolHash);

				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = ReflectUtil.getString(pool, "getName");
					if (jdbcUrl.v2 != null) {
						// StringUtil.cutOut with "?" trims the name before hashing, so the cached
						// name and its hash both come from the trimmed text.
						jdbcUrl.v2 = StringUtil.cutOut(jdbcUrl.v2, "?");
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.DBC.add(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						DataTextAgent.DBC.add(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}
				int act = ReflectUtil.getInt(pool, "getActive");
				// Zero or negative readings add nothing to the maps but still go into detail.
				if (act > 0)
					db_num_active.add(jdbcUrl.v1, act);

				int idle = ReflectUtil.getInt(pool, "getIdle");
				if (idle > 0)
					db_num_idle.add(jdbcUrl.v1, idle);

				if (ConfPool.pool_detail_enabled)
					detail.intern(jdbcUrl.v2).add(act, idle);
			}

			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(className, detail);

			return true;
		} catch (Throwable t) {
			ok--;
			Logger.println("A207", 10, t.toString());
		}

		return false;
	}
}
