/*
 * Fills the counter pack with total, used and max heap from Runtime, the count of objects pending
 * finalization, and perm-gen or metaspace usage. It also raises a heap alert when usage stays at
 * or above the configured percent for the configured duration.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;

public class ResProcHeap implements ICounterTask {
	MemoryPoolMXBean permGenBean;
	MemoryMXBean membean;

	public ResProcHeap() {
		try{
			membean = ManagementFactory.getMemoryMXBean();
			List<MemoryPoolMXBean> beans = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean bean : beans) {
				String n = bean.getName().toUpperCase();
				// Uses the first pool whose name contains PERM GEN or METASPACE; if lookup throws,
				// the beans stay null.
				if (n.indexOf("PERM GEN") >= 0 || n.indexOf("METASPACE") >= 0) {
					permGenBean = bean;
					break;
				}
			}
		}catch(Throwable e){
			
		}

	}
	Configure conf = Configure.getInstance();

	/**
	 * The value is static, so it is shared by all instances and starts at class-load time rather
	 * than at 0.
	 */
	static long last_over_start = System.currentTimeMillis();

	public void process(CounterPack1 p) {

		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long used = total - free;

		long now = System.currentTimeMillis();

		p.heap_tot = total;
		p.heap_use = used;
		p.heap_max = Runtime.getRuntime().maxMemory();

		try {

			if (conf.heap_event_enabled && total > 0) {
				// Example: 800 MB used of 1000 MB total gives 80.0, which counts as over when
				// heap_event_percent is 80.
				float rate = used * 100.0f / total;
				if (rate >= conf.heap_event_percent) {
					if (last_over_start == 0) {
						last_over_start = now;
					}
				} else {
					last_over_start = 0;
				}

				// With a duration of 60000, usage that stays over from time t raises the alert on
				// the first call at or after t+60000. The reset then requires another full
				// duration before the next alert.
				if (last_over_start > 0 && now - last_over_start >= conf.heap_event_duration) {
					Alert.heapRate(rate);
					last_over_start = 0;
				}
			}
			
			p.heap_pending_finalization = membean.getObjectPendingFinalizationCount();

			if (permGenBean != null) {
				MemoryUsage usage = permGenBean.getUsage();
				p.heap_perm = usage.getUsed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
