/*
 * Reads JMX attributes from every MBean that matches one ObjectName pattern and merges them into a
 * single TagCountPack, sent once per call. The matched names are cached and queried again only on
 * the first call, after five minutes, or after a failed pass. Attributes that ever fail to read
 * are remembered and skipped from then on.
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

public class MergeAction extends IAction {

	public MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	Set<ObjectName> objNames;

	private long last_checked = 0;

	/**
	 * Holds attribute names that threw once; it is never cleared, so those attributes stay skipped
	 * for the lifetime of this action.
	 */
	private StringSet ignore = new StringSet();
	private String jmxName;
	private String category;

	public boolean configedByFile = false;

	public MergeAction(String category, String jmxName) {
		this.jmxName = jmxName;
		this.category = category;
	}

	private boolean reset = false;

	@Override
	public void process() {
		boolean debug = ConfPerfX.perfx_debug_enabled;

		try {
			long now = System.currentTimeMillis();
			// 300000 ms is five minutes, so MBeans registered later are picked up within that
			// window.
			if (reset || objNames == null || now - last_checked >= 300000) {
				objNames = mserver.queryNames(new ObjectName(jmxName), null);
				if (debug)
					Logger.println("perfx", "Query=" + jmxName);
				last_checked = now;
				reset = false;
			}// end-reset

			// all matching MBeans are merged into one pack
			TagCountPack p = new TagCountPack();
            // Truncated to whole seconds; for example, 1234567 ms becomes 1234000.
            p.time = DateUtil.currentTime() / 1000 * 1000;
			p.category = category;
			PerfXJava.setTagAgentInfo(p);
			
			Iterator<ObjectName> itr = objNames.iterator();
			while (itr.hasNext()) {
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
						m.getType();
						Object value = mserver.getAttribute(o, name);
						PerfXUtil.addAttr(p, name, value);
					} catch (Exception e) {
						// One bad attribute is logged and then ignored, without giving up the rest
						// of this MBean.
						Logger.println("perfx", category + "  " + name + ": " + e);
						ignore.put(name);
					}
				}
				PerfXUtil.addAttr(p, "#origin-count", 1);
				if (debug)
					Logger.println("perfx", p.toString());
			}
			DataPackSender.send(p);
		} catch (Exception e) {
			// Any other failure drops this pass without sending anything and forces the name query
			// to run again on the next call.
			reset = true;
			Logger.println("perfx", "skip-all " + category + "  " + jmxName + ": " + e);
		}
	}
}
