/*
 * Collects data-source and pool status into one MapValue as four parallel lists: context, name,
 * key and value. Row i is read across all four at index i. The result is filled from Tomcat
 * DataSource MBeans and WebLogic when their ConfPool switches are on, then from each pool class
 * key in ConPool through DBPoolClassUtil. A row is kept only if every non-empty filter is a
 * substring of its column.
 */
package valvadex.agent.control.ds;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;

public class ConnPoolStatusProxy {
	static Configure conf = Configure.getInstance();
	/**
	 * Any of the three filters may be null or empty, which matches everything. A source that
	 * throws is logged, and the later sources still run.
	 */
	public static MapValue getDataSourceInfo(String fContext, String fName, String fKey) {
		MapValue result = new MapValue();
		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		// When the context list already holds rows, they are copied into a fresh result. Only the
		// indexes whose context, name and key contain their filters are kept, so the four output
		// lists grow in step.
		if (context.size() > 0) {
			result = new MapValue();
			ListValue contextOut = result.newList("context");
			ListValue nameOut = result.newList("name");
			ListValue keyOut = result.newList("key");
			ListValue valueOut = result.newList("value");

			boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);
			for (int i = 0; i < context.size(); i++) {
				if (!hasFilter || (has(i,context, fContext) && has(i,name, fName) && has(i,key, fKey))) {
					copy(i,context, contextOut);
					copy(i,name, nameOut);
					copy(i,key, keyOut);
					copy(i,value, valueOut);
				}
			}
			return result;
		}

		//Tomcat
		if (ConfPool.tomcat_ds_enabled) {
			try {
				tomcat(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A214", 10, "tomcat_ds_enabled", e);
			}
		}

		//WebLogic
		if (ConfPool.weblogic_ds_enabled) {
			try {
				WebLogicDS10.getJDBCRuntime(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A215", 10, "weblogic_ds_enabled", e);
			}
		}

		// Each pool key has its own try, so a class that fails to read is logged and the next key
		// is still read.
		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String poolKey = en.nextString();
			try {
				DBPoolClassUtil.readDbPoolStatus(poolKey, result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A215", 10, poolKey + ":" + e, e);
			}
		}

		return result;
	}


	private static void tomcat(MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> ds;
		ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
		Iterator<ObjectName> itr = ds.iterator();
		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);

		while (itr.hasNext()) {
			ObjectName o = itr.next();
			String c = o.getKeyProperty("context");
			String n = o.getKeyProperty("name");
			// Quoting turns a missing property into an empty string and /app into "/app", so the
			// substring filter never meets null.
			c = wrap(c);
			n = wrap(n);

			MBeanInfo mi = server.getMBeanInfo(o);
			MBeanAttributeInfo[] attributes = mi.getAttributes();
			for (int j = 0; j < attributes.length; j++) {
				if (attributes[j].isReadable()) {
					try {
						String k = attributes[j].getName();
						// The value is read before any list is touched. An attribute whose read
						// throws is skipped whole, and the four lists stay the same length.
						String v = StringUtil.trimEmpty(CastUtil.cString(server.getAttribute(o, attributes[j].getName())));
						if (!hasFilter || (has(c, fContext) && has(n, fName) && has(k, fKey))) {
							context.add(c);
							name.add(n);
							key.add(k);
							value.add(v);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private static String wrap(String c) {
		if (c == null) {
            return "";
        }
		if (c.startsWith("\"")) {
            return c;
        }
		return '"' + c + '"';
	}


	/**
	 * An empty filter matches anything; otherwise this is a case-sensitive substring test, e.g.
	 * "max" matches "maxActive".
	 */
	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter)) {
			return true;
		} else {
			return k.contains(filter);
		}
	}

	public static void main(String[] args) {
	}

	private static boolean has(int i, ListValue list, String filter) {
		if (StringUtil.isEmpty(filter)) {
			return true;
		}
		// A missing cell at index i counts as the empty string, so a non-empty filter never
		// matches it.
		String s = (i < list.size()) ? list.getString(i) : "";
		return s.indexOf(filter) >= 0;
	}

	/**
	 * Pads with an empty string when src has no entry at i, keeping dest aligned with the other
	 * output lists.
	 */
	private static void copy(int i, ListValue src, ListValue dest) {
		if (src.size() > i) {
			dest.add(src.get(i));
		} else {
			dest.add("");
		}
	}
}
