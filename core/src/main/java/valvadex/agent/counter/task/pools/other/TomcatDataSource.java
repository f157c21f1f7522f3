/*
 * Reads numActive and numIdle from every MBean of type DataSource on the platform server and adds
 * them to the caller's maps under a hash of each pool's URL or JNDI name. The MBean query runs on
 * the first call only, and failing pools are removed, so after that first call the set can only
 * shrink. Per-URL detail is collected and reported when pool detail is enabled.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.LinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TomcatDataSource {

	protected static LinkedMap<ObjectName, String> dataSourceSet = new LinkedMap<ObjectName, String>();

	private static boolean initflag = false;

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		@Override
		protected CNT create(String key) {
			return new CNT();
		}
	};

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.pool_detail_enabled) {
			detail.clear();
		}

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		if (!initflag) {
			try {

				Set<ObjectName> ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
				Iterator<ObjectName> itr = ds.iterator();
				while (itr.hasNext()) {
					ObjectName o = itr.next();
					String jndi = StringUtil.strip(o.getKeyProperty("name"), '"');
					dataSourceSet.put(o, jndi);
				}

			} catch (Exception e) {
			}
		}
		// This is set outside the try, so a query that throws is never retried and the set stays
		// empty.
		initflag = true;

		Enumeration<ObjectName> en = dataSourceSet.keys();
		while (en.hasMoreElements()) {
			ObjectName oi = en.nextElement();
			try {
				String jndi = dataSourceSet.get(oi);
				try {
					// urlOk is static and shared by all pools. After one failed "url" read, every
					// pool from then on reports under its JNDI name.
					if (urlOk)
						jndi = CastUtil.cString(server.getAttribute(oi, "url"));
				} catch (Exception e) {
					urlOk = false;
				}
				int hash = HashUtil.hash(jndi);
				DataTextAgent.DBC.add(hash, jndi);

				int numActive = CastUtil.cint(server.getAttribute(oi, "numActive"));
				int numIdle = CastUtil.cint(server.getAttribute(oi, "numIdle"));

				if (ConfPool.pool_detail_enabled) {
					detail.intern(jndi).add(numActive, numIdle);
				}
				db_num_active.add(hash, numActive);
				db_num_idle.add(hash, numIdle);
			} catch (Exception e) {
				// The removal is permanent because the query is never repeated.
				dataSourceSet.remove(oi);
			}
		}
		if (ConfPool.pool_detail_enabled) {
			DBPoolClassUtil.poolDetail("DataSource", detail);
		}

	}

	static boolean urlOk = true;
}
