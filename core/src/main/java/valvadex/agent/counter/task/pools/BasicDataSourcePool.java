/*
 * Collects active and idle connection counts from each live pool registered in ConPool under
 * "BasicDataSourcePool", calling getUrl, getNumActive and getNumIdle by reflection. Counts are
 * added into the caller's maps keyed by the hash of the URL with its query cut at "?", or by the
 * class-name hash when no URL is returned. The URL text is registered with DataTextAgent.DBC once
 * per pool. Each failed pass spends one unit of a shared budget, and once it reaches zero the
 * collector returns false without trying.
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

public class BasicDataSourcePool implements IConnPoolObject {
	public String id() {
		return className;
	}

	/**
	 * className serves both as the parser key returned by id() and as the ConPool lookup key.
	 */
	public static String className = "BasicDataSourcePool";
	static int classNameHash = HashUtil.hash(className);

	/**
	 * Caches the resolved URL per pool identity hash, capped at 100 entries, so reflection and
	 * text registration run once per pool.
	 */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	/**
	 * Failure budget shared by all instances; nothing in this class restores it.
	 */
	private static int ok = 10;

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.dbcp_pool_enabled == false) {
			return false;
		}

		// The detail map is rebuilt from empty on each pass.
		if (ConfPool.pool_detail_enabled) {
			detail.clear();
		}

		if (ok <= 0) {
			return false;
		}
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();

				// Weak references whose pool has already been collected are skipped.
				if (pool == null) {
					continue;
				}
				int poolHash = System.identityHashCode(pool);

				IntString jdbcUrl = poolUrlMap.get(poolHash);
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = ReflectUtil.getString(pool, "getUrl");
					if (jdbcUrl.v2 != null) {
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

				// Counts of zero or less are not added, so a pool with no idle connections leaves
				// no idle entry for its key.
				int act = ReflectUtil.getInt(pool, "getNumActive");
				if (act > 0) {
					db_num_active.add(jdbcUrl.v1, act);
				}

				int idle = ReflectUtil.getInt(pool, "getNumIdle");
				if (idle > 0) {
					db_num_idle.add(jdbcUrl.v1, idle);
				}
				if (ConfPool.pool_detail_enabled) {
					// Detail sums across pools that share a URL; e.g. two pools on one URL with 3
					// and 2 active connections give act 5.
					detail.intern(jdbcUrl.v2).add(act, idle);
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			ok--;
			Logger.println("A207", 10, e.toString());
			return false;
		}
	}

}
