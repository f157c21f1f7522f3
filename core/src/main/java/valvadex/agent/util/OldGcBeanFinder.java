/*
 * Picks, among the JVM's collector beans, the one with the fewest collections as the
 * old-generation collector. The choice is cached in the static field only when no other bean ties
 * with it and no collection ran during the scan. Otherwise the candidate is returned uncached, so
 * a later call tries again.
 */
package valvadex.agent.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public class OldGcBeanFinder {
	private static GarbageCollectorMXBean oldGenGcBean = null;

	private static long getGCCount() {
		long tot = 0;
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = gcBean.getCollectionCount();
			// A count of -1 means the bean does not report a count, so it is left out of the
			// total.
			if (count != -1) {
				tot += count;
			}
		}
		return tot;
	}

	private final static Object lock = new Object();

	public static GarbageCollectorMXBean getMXBean() {
		if (null != oldGenGcBean)
			return oldGenGcBean;

		synchronized (lock) {
			if (null != oldGenGcBean)
				return oldGenGcBean;

			GarbageCollectorMXBean candidateGcBean = null;
			long candidateGcCount = 0;

			boolean found = false;
			long totGcCount = getGCCount();

			for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
				long curGcCount = curGcBean.getCollectionCount();

				// With counts 40 and 3 the second bean is chosen and found is true. With counts 3
				// and 3 the tie sets found to false.
				if (null == candidateGcBean || candidateGcCount > curGcCount) {
					found = true;
					candidateGcBean = curGcBean;
					candidateGcCount = curGcCount;
				} else if (candidateGcCount == curGcCount) {
					found = false;
				}
			}

			// If the total changed during the scan, the counts may not agree, so the result is not
			// cached.
			if (getGCCount() == totGcCount && found) {
				oldGenGcBean = candidateGcBean;
				return oldGenGcBean;
			}

			return candidateGcBean;
		}
	}
}
