/*
 * Collects counts for pools registered under a name given by the caller, letting PluginCustomPool
 * read each live pool into a WrDBPoolResult. The active and idle values are added to the two maps
 * under the hash of that name. Detail rows use the name the plugin returns, or the pool name when
 * it returns none. Failures are logged and swallowed; there is no failure budget, so each call
 * tries again.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginCustomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Not an IConnPoolObject. It is called with a pool name and hands the reading to
 * PluginCustomPool, which fills a fresh WrDBPoolResult for each pool.
 */
public class UserDefinedDbPool {
	/**
	 * Shared by every pool name; process clears it at entry, so it holds only the rows of the
	 * latest call.
	 */
	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	public static void process(String poolName, IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (ConfPool.pool_detail_enabled)
			detail.clear();

		try {
			int poolHash = HashUtil.hash(poolName);
			DataTextAgent.DBC.add(poolHash, poolName);

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(poolName);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				WrDBPoolResult result = new WrDBPoolResult();
				PluginCustomPool.process(poolName, pool, result);

				if (result.active > 0)
					db_num_active.add(poolHash, result.active);
				if (result.idle > 0)
					db_num_idle.add(poolHash, result.idle);

				if (ConfPool.pool_detail_enabled) {
					String name = result.name == null ? poolName : result.name;
					detail.intern(name).add(result.active, result.idle);
				}
			}
			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(poolName, detail);

		} catch (Throwable t) {
			Logger.println("A208", 10, t.toString());
		}
	}
}
