/*
 * Sends the readable attributes of each MBean that matches one ObjectName pattern as a tagged
 * count pack under the action's category. process() reuses the cached query result between
 * refreshes; for each MBean it builds a pack with agent info and object-name properties, copies
 * every attribute not in the ignore set, then sends it. Any failure outside a single attribute
 * read sets reset, so the next call queries again.
 */
package valvadex.perfx.jmx;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.api.plugin.PerfXUtil;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.java.PerfXJava;
import valvadex.util.DateUtil;
import valvadex.util.StringSet;

/**
 * Emits one TagCountPack per MBean that matches the jmxName pattern.
 */
public class EachAction extends IAction {

	public MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	/**
	 * Result of the last pattern query; null until the first call to process().
	 */
	Set<ObjectName> objNames;

	private long last_checked = 0;

	/**
	 * Names of attributes that threw once. They are skipped for every MBean in this action from
	 * then on.
	 */
	private StringSet ignore = new StringSet();
	String jmxName;
	private String category;

	public boolean configedByFile = false;

	public EachAction(String category, String jmxName) {
		this.jmxName = jmxName;
		this.category = category;
	}

	private boolean reset = false;

	@Override
	public void process() {
		boolean debug = ConfPerfX.perfx_debug_enabled;

		try {
			long now = System.currentTimeMillis();
			// The pattern is queried again every 300000 ms (5 minutes), and also after any
			// failure. This lets MBeans registered later get picked up.
			if (reset || objNames == null || now - last_checked >= 300000) {
				objNames = mserver.queryNames(new ObjectName(jmxName), null);
				if (debug)
					Logger.println("perfx", "Query=" + jmxName);
				last_checked = now;
				reset = false;
			}// end-reset

			Iterator<ObjectName> itr = objNames.iterator();

			while (itr.hasNext()) {
				TagCountPack p = new TagCountPack();
                // Truncates to whole seconds, e.g. 12345 becomes 12000.
                p.time = DateUtil.currentTime() / 1000 * 1000; 
				p.category = category;
				PerfXJava.setTagAgentInfo(p);

				ObjectName o = itr.next();
				if (debug)
					Logger.println("perfx", "ObjectName: " + o);
				PerfXUtil.setObjProp(p, o);

				MBeanAttributeInfo[] attrs = mserver.getMBeanInfo(o).getAttributes();
				if (debug)
					Logger.println("perfx", category + (attrs == null ? "null" : ("attr-len=" + attrs.length)));

				for (MBeanAttributeInfo m : attrs) {
					String name = m.getName();
					if (ignore.hasKey(name))
						continue;

					try {
						String type = m.getType();

						// A throwing read is logged and its name blacklisted below, so same-named
						// attributes on later MBeans are skipped too.
						Object value = mserver.getAttribute(o, name);
						if (debug)
							Logger.println("perfx", category + " [" + name + "] [" + type + "] [" + (value == null ? "null" : value.getClass().getName()) + "] " + value);
						PerfXUtil.setAttr(p, name, value);
					} catch (Exception e) {
						Logger.println("perfx", category + "  " + name + ": " + e);
						ignore.put(name);
					}
				}
				if (debug)
					Logger.println("perfx", p.toString());
				// Each pack is sent as soon as it is filled, so packs already sent stay sent if a
				// later MBean fails in the same pass.
				DataPackSender.send(p);
			}
		} catch (Exception e) {
			// The rest of the MBeans in this pass are skipped.
			reset = true;
			Logger.println("perfx", "skip-all " + category + "  " + jmxName + ": " + e);
		}
	}
}
