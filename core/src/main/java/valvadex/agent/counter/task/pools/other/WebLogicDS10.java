/*
 * Reads WebLogic JDBC connection pool runtime MBeans from the platform server. process waits five
 * minutes after JVM start and finds the pools once. Each later call adds NumUnavailable as active
 * and NumAvailable as idle, under a hash of the pool name. getJDBCRuntime dumps every attribute of
 * the found pools into four parallel lists, optionally filtered by substrings. Search failures are
 * not thrown; they are stored in system properties.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class WebLogicDS10 {
	public static MBeanServer mserver = null;

	/**
	 * Each matching attribute adds one entry to each of the four lists at the same index, so row i
	 * is read across context, name, key and value. When any filter is set, all three must match,
	 * and an empty filter matches everything.
	 */
	public static void getJDBCRuntime(MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.newList("context");
		ListValue nameLv = result.newList("name");
		ListValue keyLv = result.newList("key");
		ListValue valueLv = result.newList("value");

		// The lists are created before this check, so the caller gets four empty lists until
		// process has run the search.
		if (targetObjectNames == null) {
			return;
		}

		if (mserver == null) {
			createMBeanServer();
		}

		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
				|| StringUtil.isNotEmpty(fKey);
		Iterator<ObjectName> itr = targetObjectNames.iterator();
		while (itr.hasNext()) {
			ObjectName o = itr.next();
			String ctx = o.toString();
			String name = o.getKeyProperty("Name");
			MBeanInfo f = mserver.getMBeanInfo(o);
			MBeanAttributeInfo[] af = f.getAttributes();
			for (int i = 0; i < af.length; i++) {
				String k = af[i].getName();
				Object v = mserver.getAttribute(o, k);

				if (hasFilter) {
					if (has(ctx, fContext) == false || has(name, fName) == false || has(k, fKey) == false) {
						continue;
					}
				}

				contextLv.add(ctx);
				nameLv.add(name);
				keyLv.add(af[i].getName());
				valueLv.add(CastUtil.cString(v));
			}
		}
	}

	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		return k.contains(filter);

	}

	// collection starts 5 minutes after JVM start
	static long enable_time = SysJMX.getStartTime() + 300000L;
	/**
	 * Null means the search has not run. Once search sets it, it is never reset, so pools created
	 * later are not picked up.
	 */
	static Set<ObjectName> targetObjectNames = null;

	private static void search() {
		// The set is assigned before the query, so a failed search still leaves an empty set and
		// process does not search again.
		targetObjectNames = new TreeSet<ObjectName>();
		try {
			if (mserver == null)
				createMBeanServer();
			Set<ObjectName> ds = mserver.queryNames(null, new ObjectName("com.bea:*"));

			Iterator<ObjectName> itr = ds.iterator();
			while (itr.hasNext()) {
				ObjectName o = itr.next();
				try {
					String objStr = o.toString();
					if (objStr.indexOf("JDBCConnectionPoolRuntime") >= 0) {
						try {
							// A pool is kept only if its NumAvailable attribute can be read. The
							// first such failure is recorded in the e004 property, and later
							// failures leave it unchanged.
							mserver.getAttribute(o, "NumAvailable");
							targetObjectNames.add(o);
						} catch (Exception ee) {
							if (System.getProperty("valvadex.weblogic.e004") == null) {
								System.setProperty("valvadex.weblogic.e004", o.toString() + " " + ee.toString());
							}
							throw ee;
						}
					}
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			// e003 records the error that ended the whole query.
			System.setProperty("valvadex.weblogic.e003", e.toString());
		}
	}

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (System.currentTimeMillis() < enable_time)
			return;

		// One exception ends the whole pass, so pools after a failing one get no counts in this
		// call.
		try {
			if (targetObjectNames == null)
				search();
			if (mserver == null)
				createMBeanServer();
			Iterator<ObjectName> itr = targetObjectNames.iterator();
			while (itr.hasNext()) {
				ObjectName o = itr.next();
				String poolName = (String) mserver.getAttribute(o, "Name");
				int hash = HashUtil.hash(poolName);
				DataTextAgent.DBC.add(hash, poolName);
				int active = CastUtil.cint(mserver.getAttribute(o, "NumUnavailable"));
				int idle = CastUtil.cint(mserver.getAttribute(o, "NumAvailable"));

				db_num_active.add(hash, active);
				db_num_idle.add(hash, idle);

			}

		}

		catch (Exception e) {
		}

	}

	private static void createMBeanServer() {
		mserver = ManagementFactory.getPlatformMBeanServer();
	}

}
