/*
 * Reports how much the GC count, GC time and old-generation collection count grew since the
 * previous call, summing across all collectors.
 */
package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.util.OldGcBeanFinder;
import valvadex.lang.pack.CounterPack1;

public class ResProcGC implements ICounterTask {

	long lastTime = -1;
	long lastCount = -1;

	long lastOldGcCount = -1;

	public void process(CounterPack1 p) {
		long gcTime = 0;
		long gcCount = 0;

		for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long curCount = curGcBean.getCollectionCount();
			long curTime = curGcBean.getCollectionTime();
			// Collectors that report a count of -1 are left out of both sums.
			if (curCount >= 0) {
				gcTime += curTime;
				gcCount += curCount;
			}
		}

		long oldGcCount = OldGcBeanFinder.getMXBean().getCollectionCount();

		// The first call only stores the baselines; for example, totals of 10 and then 13 give a
		// gc_count of 3.
		if (lastCount >= 0) {
			p.gc_count = (int) (gcCount - lastCount);
			p.gc_time_sum = (gcTime - lastTime);
			p.gc_oldgen_count = (int) (oldGcCount - lastOldGcCount);
		}

		lastCount = gcCount;
		lastTime = gcTime;
		lastOldGcCount = oldGcCount;

	}

}
