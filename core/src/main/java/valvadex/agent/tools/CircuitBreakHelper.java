/*
 * Reports high load when GC time, taken from the bean OldGcBeanFinder returns, is at least
 * threshold_gc_cpu percent of the wall time since the previous call, and free heap is at most
 * threshold_heap_free percent. Both baselines are first set at construction.
 */
package valvadex.agent.tools;

import java.util.concurrent.TimeUnit;

import valvadex.agent.util.OldGcBeanFinder;

public class CircuitBreakHelper {

	public int threshold_heap_free = 20;// %
	public int threshold_gc_cpu = 10;// %

	private long lastGcCpuNanoTime = getGcCpuNanoTime();
	private long lastNanoTime = System.nanoTime();

	public boolean isHighLoaded() {
	    
        long nowNano = System.nanoTime();
        long elapsedTime = nowNano - lastNanoTime;
        long nowGcNanoTime = getGcCpuNanoTime();
        
        // If no time has passed, the method returns false and leaves the baselines where they
        // were.
        if (elapsedTime <= 0) {
            return false;
        }
        // Example: 20 ms of GC over 100 ms elapsed gives 20%, which is at or above the default of
        // 10%.
        double gcCpuTimePct = (double) (nowGcNanoTime - lastGcCpuNanoTime) / elapsedTime * 100;
        lastNanoTime = nowNano;
        lastGcCpuNanoTime = nowGcNanoTime;

        
        Runtime rt = Runtime.getRuntime();
        // Counts uncommitted heap plus free committed heap. With max 1000 MB, total 800 and free
        // 100, this gives 30%.
        double memFreePct = 100.0 * ((double) (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / rt.maxMemory());

        return gcCpuTimePct >= threshold_gc_cpu && memFreePct <= threshold_heap_free;
	}

	private long getGcCpuNanoTime() {
		long gcTime = OldGcBeanFinder.getMXBean().getCollectionTime(); // ms
		return TimeUnit.NANOSECONDS.convert(gcTime, TimeUnit.MILLISECONDS);
	}

	

}
