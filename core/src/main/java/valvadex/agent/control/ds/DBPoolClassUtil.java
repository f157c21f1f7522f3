/*
 * Reads live connection-pool objects by reflection and appends their status as context, name, key
 * and value rows. It also turns per-pool active and idle counts into tagged packs for sending.
 * readDbPoolStatus walks the weakly held instances ConPool keeps for a class key and calls each
 * public zero-argument getter with a simple return type.
 */
package valvadex.agent.control.ds;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class DBPoolClassUtil {
	/**
	 * Method names never invoked during a status read, checked ahead of the configurable
	 * dbpool_ignore_method list.
	 */
	private static HashSet<String> ignore = new HashSet<String>();
	static {
		ignore.add("toString");
		ignore.add("hashCode");
		ignore.add("getClass");
		ignore.add("getGroups");
		ignore.add("getResources");
		ignore.add("getConnection");
		ignore.add("getLogWriter");
		ignore.add("getPassword");
		ignore.add("purge");
		ignore.add("purgeOnReturn");
		ignore.add("testAllIdle");
	}

	static Configure conf = Configure.getInstance();

	public static void readDbPoolStatus(String classId, MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.internList("context");
		ListValue nameLv = result.internList("name");
		ListValue keyLv = result.internList("key");
		ListValue valueLv = result.internList("value");

		Configure conf = Configure.getInstance();
		Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classId);
		if (ConPool.isEmpty(poolEnum))
			return;

		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);

		try {
			while (poolEnum.hasMoreElements()) {

				// Pools are held through weak references, so one already collected yields null and
				// is skipped.
				Object o = poolEnum.nextElement().get();
				if (o == null)
					continue;
				// Appending the hash code keeps two instances of the same pool class apart as
				// separate names.
				String className = o.getClass().getName() + "(" + o.hashCode() + ")";

				// A HikariPool also gets a row with key "name" holding its toString text, and this
				// row bypasses the filters.
				if (isHikariPool(o.getClass().getName())) {
					contextLv.add(classId);
					nameLv.add(className);
					keyLv.add("name");
					valueLv.add(o.toString());
				}

				Method[] m = o.getClass().getMethods();
				for (int i = 0; i < m.length; i++) {
					if (m[i].getParameterTypes().length > 0)
						continue;
					String methodName = m[i].getName();
					if (ignore.contains(methodName))
						continue;
					if (conf.dbpool_ignore_method.contains(methodName))
						continue;
					// Only int, long, float, double and boolean, their wrappers, and String pass.
					// A getter returning a collection or an Object is never called.
					if (isRtnOk(m[i].getReturnType()) == false)
						continue;
					try {
						// Context, name and key are added before invoking, and a getter that
						// throws or can't be reached still adds the exception text as the value,
						// so the four lists stay aligned.
						if (!hasFilter || (has(classId, fContext) && has(className, fName) && has(methodName, fKey))) {
							contextLv.add(classId);
							nameLv.add(className);
							keyLv.add(methodName);
							try {
								// The filter test comes before invoke, so getters outside the
								// filter are never called.
								Object v = m[i].invoke(o);
								valueLv.add(CastUtil.cString(v));
							} catch (Exception re) {
								valueLv.add(re.toString());
							}
						}
					} catch (Throwable e) {
						Logger.println("A219", 10, "e1 " + methodName + " " + e, e);
					}
				}
			}
		} catch (Throwable t) {
			Logger.println("A219", 10, "e2 " + t, t);
		}
	}

	private static boolean isHikariPool(String name) {
		return name.equals("com.zaxxer.hikari.pool.HikariPool");
	}

	private static boolean isRtnOk(Class<?> rt) {
		if (rt == int.class || rt == Integer.class)
			return true;
		if (rt == long.class || rt == Long.class)
			return true;
		if (rt == float.class || rt == Float.class)
			return true;
		if (rt == double.class || rt == Double.class)
			return true;
		if (rt == boolean.class || rt == Boolean.class)
			return true;
		if (rt == String.class)
			return true;
		return false;
	}

	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter)) {
			return true;
		} else {
			return k.contains(filter);
		}
	}

	/**
	 * Does nothing for a null or empty map. Otherwise it sends one pack per pool key, in the map's
	 * key order.
	 */
	public static void poolDetail(String classId, StringKeyLinkedMap<CNT> pool) {
		if (pool == null || pool.size() == 0)
			return;
		StringEnumer en = pool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			CNT cnt = pool.get(key);
			TagCountPack pk = new TagCountPack();
			pk.category = "db_pool_detail";
			// Truncates to a 5-second boundary, e.g. 1234567 ms becomes 1230000.
			pk.time = (DateUtil.now() / 5000) * 5000;
			// The okind and onode tags are added only when configured, while oname is always set.
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pk.putTag("okind", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pk.putTag("onode", conf.ONODE_NAME);
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);

			pk.putTag("pool", key);
			pk.putTag("class", classId);
			pk.put("act", cnt.act);
			pk.put("idle", cnt.idle);
			DataPackSender.send(pk);
		}
	}
}
