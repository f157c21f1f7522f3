/*
 * Reads counts from Hikari pools registered in ConPool under "HikariPool". Each live pool's
 * toString text is hashed, registered with DataTextAgent.DBC and used as the key, and
 * getActiveConnections and getIdleConnections are invoked reflectively. Counts are added even when
 * zero, and when the active call returns null both are added as 0 so the key still appears. Ten
 * failed passes exhaust the shared budget.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class HikariConnPool implements IConnPoolObject {

	public String id() {
		return className;
	}

	public static String className = "HikariPool";
	static int classNameHash = HashUtil.hash(className);
	private static int ok=10;

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.hikari_pool_enabled == false) {
			return false;
		}
		
		// Unlike the other pools, detail is cleared only after the budget check, inside the try.
		if(ok<=0){
			return false;
		}
		try {
			if (ConfPool.pool_detail_enabled) {
				detail.clear();
			}
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();

				if (pool == null) {
					continue;
				}
				String poolName = pool.toString();
				int poolHash = HashUtil.hash(poolName);
				DataTextAgent.DBC.add(poolHash, poolName);
				Object act = getObject(pool, "getActiveConnections");
				Object idle = getObject(pool, "getIdleConnections");
				if (act != null) {
					int nAct = CastUtil.cint(act);
					int nIdle = CastUtil.cint(idle);
					db_num_active.add(poolHash, nAct);
					db_num_idle.add(poolHash, nIdle);
					if (ConfPool.pool_detail_enabled) {
						detail.intern(poolName).add(nAct, nIdle);
					}	
				} else {
					db_num_active.add(poolHash, 0);
					db_num_idle.add(poolHash, 0);
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Exception e) {
			ok--;
			Logger.println("HikariPool", 10, e.toString());
			return false;
		}
	}

	/**
	 * Looks up a public no-argument method on the pool's runtime class and invokes it; a missing
	 * method or a failed call throws, which process turns into one budget decrement.
	 */
	private static Object getObject(Object o, String method) throws Exception {
		Method m = o.getClass().getMethod(method);
		return m.invoke(o);
	}

}
