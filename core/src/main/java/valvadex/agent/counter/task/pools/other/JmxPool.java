/*
 * Collects active and idle connection counts from JMX MBeans that match the configured object-name
 * pattern, and adds them to the two maps the caller passes in, keyed by a hash of each pool's URL.
 * The static map from name to JNDI name is rebuilt at most every five minutes, and process reads
 * it on every call. A pool whose count attributes fail is dropped until the next rebuild. When
 * pool detail is enabled, per-URL counts are gathered in detail and handed to DBPoolClassUtil at
 * the end of each call.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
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

public class JmxPool {

	/**
	 * Keys are the matched MBean names. Values are the unquoted "name" key property, which also
	 * serves as the fallback URL.
	 */
	protected static LinkedMap<ObjectName, String> poolObjectNames = new LinkedMap<ObjectName, String>();

	static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		@Override
		protected CNT create(String key) {
			return new CNT();
		}
	};

	/**
	 * Zero makes the query run on the first call.
	 */
	static long last_init = 0;
	// search results are logged only during the first 30 minutes
	static long allowLogTime = System.currentTimeMillis() + 1800000L;

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.pool_detail_enabled) {
			detail.clear();
		}

		long now = System.currentTimeMillis();

		boolean allowLogOk = now <= allowLogTime;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// re-query the pool MBeans every 5 minutes
		if (now > last_init + 300000L) {
			last_init = now;
			try {
				if (allowLogOk)
					Logger.println("JMX-POOL", "search filter: " + ConfPool.jmx_pool_object);

				// The map is cleared before querying, so a failed query leaves no pools and the
				// size check below returns early until the next rebuild.
				poolObjectNames.clear();
				Set<ObjectName> ds = server.queryNames(null, new ObjectName(ConfPool.jmx_pool_object));
				Iterator<ObjectName> itr = ds.iterator();
				while (itr.hasNext()) {
					ObjectName o = itr.next();
					String jndi = StringUtil.strip(o.getKeyProperty("name"), '"');
					if (allowLogOk)
						Logger.println("JMX-POOL", "found name=" + jndi);
					poolObjectNames.put(o, jndi);
				}

				if (allowLogOk)
					Logger.println("JMX-POOL", "found #" + poolObjectNames.size());
			} catch (Exception e) {
				Logger.println("JMX-POOL", "found err " + e);
				return;
			}
		}

		if (poolObjectNames.size() == 0) {
			return;
		}

		Enumeration<ObjectName> en = poolObjectNames.keys();
		while (en.hasMoreElements()) {
			ObjectName oi = en.nextElement();
			String url = null;
			int numActive = 0;
			int numIdle = 0;
			try {
				String jndi = poolObjectNames.get(oi);
				try {
					url = jndi;
					// When the URL attribute is set to "none", the JNDI name is used as is. If
					// reading the attribute throws, url still holds the JNDI name because it was
					// assigned first.
					if ("none".equals(ConfPool.jmx_pool_attr_url) == false) {
						url = CastUtil.cString(server.getAttribute(oi, ConfPool.jmx_pool_attr_url));
					}
				} catch (Exception e) {
					if (allowLogOk)
						Logger.println("JMX-POOL", "get url err " + e);
				}
				// The hash is registered with its text in DataTextAgent.DBC, and the same hash
				// keys both count maps.
				int hash = HashUtil.hash(url);
				DataTextAgent.DBC.add(hash, url);

				numActive = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_active));
				numIdle = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_idle));

				if (ConfPool.pool_detail_enabled) {
					detail.intern(url).add(numActive, numIdle);
				}

				db_num_active.add(hash, numActive);
				db_num_idle.add(hash, numIdle);
			} catch (Exception e) {
				if (allowLogOk)
					Logger.println("JMX-POOL", url + " active/idle err " + e);
				// A pool whose active or idle attribute cannot be read is removed, so it is
				// skipped until the next five-minute query adds it back if it still matches.
				poolObjectNames.remove(oi);
			}
		}
		if (ConfPool.pool_detail_enabled) {
			DBPoolClassUtil.poolDetail("JmxPool", detail);
		}

	}
}
