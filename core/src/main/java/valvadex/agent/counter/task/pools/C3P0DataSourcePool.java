/*
 * Applies the same collection pattern to C3P0 pools, reading getJdbcUrl, getNumBusyConnections and
 * getNumIdleConnections by reflection and using busy connections as the active count. Unlike
 * BasicDataSourcePool, it resolves, hashes and registers the URL on every pass rather than caching
 * it per pool. A shared budget of ten failed passes stops further collection.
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

public class C3P0DataSourcePool implements IConnPoolObject {
	public String id() {
		return className;
	}

	public static String className = "C3P0DataSourcePool";
	static int classNameHash = HashUtil.hash(className);
	
	private static int ok=10;

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};
	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.c3p0_pool_enabled == false){
			return false;
		}
		
		if (ConfPool.pool_detail_enabled) {
			detail.clear();
		}
		
		if(ok<=0){
			return false;
		}
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();

				if (pool == null) {
					continue;
				}

				int poolHash;
				String name = ReflectUtil.getString(pool, "getJdbcUrl");
				if (name != null) {
					int x=name.indexOf('?');
					name = x<=0?name:name.substring(0,x);
					poolHash = HashUtil.hash(name);
					// Registration runs on every pass for every live pool.
					DataTextAgent.DBC.add(poolHash, name);
				} else {
					poolHash = classNameHash;
					name = className;
					DataTextAgent.DBC.add(classNameHash, className);
				}

				int act = ReflectUtil.getInt(pool, "getNumBusyConnections");
				if (act > 0) {
					db_num_active.add(poolHash, act);
				}

				int idle = ReflectUtil.getInt(pool, "getNumIdleConnections");
				if (idle > 0) {
					db_num_idle.add(poolHash, idle);
				}
				// Detail is keyed by the cut URL, or by the class name when no URL is returned.
				if (ConfPool.pool_detail_enabled) {
					detail.intern(name).add(act, idle);
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			// Once ten passes have thrown, the check above makes every later call return false.
			ok--;
			Logger.println("A207", 10, e.toString());
			return false;
		}
	}

}
