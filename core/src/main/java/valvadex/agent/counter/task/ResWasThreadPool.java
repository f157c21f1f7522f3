/*
 * Sums the active and queued thread counts of the thread pools exposed over JMX into each counter
 * pack. It finds the pool MBeans with a configured ObjectName pattern, caches the matches and
 * queries them again only after the pattern changes in the config. When detail is enabled, it also
 * sends one tagged pack per pool.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.CastUtil;
import valvadex.util.CompareUtil;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringUtil;

public class ResWasThreadPool implements ICounterTask {
	Configure conf = Configure.getInstance();
	/**
	 * Snapshot of the pattern, used by the reload hook to tell whether it changed.
	 */
	String old_name = conf.jmx_threadpool_objectname;

	public ResWasThreadPool() {
		ConfObserver.add(ResWasThreadPool.class.getName(), new Runnable() {
			public void run() {
				// A changed pattern drops the cached set so the next process call runs the query
				// again.
				if (CompareUtil.equals(old_name, conf.jmx_threadpool_objectname) == false) {
					objNameSet = null;
				}
				old_name = conf.jmx_threadpool_objectname;
			}
		});
	}

	private StringIntLinkedMap error = new StringIntLinkedMap().setMax(100);
	/**
	 * Static and created lazily on the first enabled process call, then shared by all instances.
	 */
	public static MBeanServer mserver = null;
	Set<ObjectName> objNameSet = null;

	public void process(CounterPack1 pack) {
		if (!conf.jmx_threadpool_enabled) {
			return;
		}
		if (mserver == null) {
			createMBeanServer();
		}
		try {
			if (objNameSet == null) {
				// An empty result leaves objNameSet null, so each later call queries again until
				// some MBean matches.
				Set<ObjectName> objSet = mserver.queryNames(null, new ObjectName(conf.jmx_threadpool_objectname));
				if (objSet != null && objSet.size() > 0) {
					objNameSet = objSet;
					Logger.println("ThreadPool Object:" + objNameSet);
				}
				if (objNameSet == null) {
					return;
				}
			}
			Iterator<ObjectName> itr = objNameSet.iterator();
			while (itr.hasNext()) {
				ObjectName oname = itr.next();
				try {
					// The attribute names come from config, so they can match different thread
					// pool MBean types.
					Object active = mserver.getAttribute(oname, conf.jmx_threadpool_atter_activecount);
					Object queue = mserver.getAttribute(oname, conf.jmx_threadpool_atter_queuesize);
					int i_active = CastUtil.cint(active);
					int i_queue = CastUtil.cint(queue);

					// Totals are summed over all matched pools; e.g. pools with 3 and 5 active
					// give 8.
					pack.threadpool_activeCount += i_active;
					pack.threadpool_queueSize += i_queue;
					if (conf.jmx_threadpool_detail_enabled) {
						poolDetail(pack.time, oname.getCanonicalName(), i_active, i_queue);
					}
				} catch (Exception e) {
					// A failure on one pool is logged, and the other pools are still counted.
					Logger.println("ThreadPool Object: " + oname.getCanonicalName() + " " + e);
				}
			}
		} catch (Exception e) {
			Logger.println("ThreadPool Object: " + e);
		}
	}

	/**
	 * Sends one thread_pool_detail pack for a pool, stamped with the counter pack time; the okind
	 * and onode tags are added only when configured.
	 */
	public void poolDetail(long time, String poolName, int act, int que) {
		TagCountPack pk = new TagCountPack();
		pk.category = "thread_pool_detail";
		pk.time = time;
		if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
			pk.putTag("okind", conf.OKIND_NAME);
		}
		if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
			pk.putTag("onode", conf.ONODE_NAME);
		}
		pk.putTag("oname", SecurityMaster.getInstance().ONAME);
		pk.putTag("pool", poolName);
		pk.put("active", act);
		pk.put("queue", que);
		DataPackSender.send(pk);
	}

	private static void createMBeanServer() {
		mserver = ManagementFactory.getPlatformMBeanServer();
	}
}
