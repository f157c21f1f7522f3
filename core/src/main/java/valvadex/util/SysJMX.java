package valvadex.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

/**
 * Process and thread measures from the platform MXBeans; the com.sun.management extensions
 * (process CPU, allocated bytes) are used where the JVM has them.
 */
public class SysJMX {
	private static final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
	private static com.sun.management.ThreadMXBean sunThreads;
	private static com.sun.management.OperatingSystemMXBean sunOs;
	static {
		try {
			sunThreads = (com.sun.management.ThreadMXBean) threads;
		} catch (Throwable t) {
		}
		try {
			sunOs = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		} catch (Throwable t) {
		}
	}

	public static long getUptime() {
		return runtime.getUptime();
	}

	public static long getStartTime() {
		return runtime.getStartTime();
	}

	/**
	 * The JVM's name, "pid@host" on most JVMs.
	 */
	public static String getProcessName() {
		return runtime.getName();
	}

	public static int getProcessPID() {
		String name = runtime.getName();
		try {
			return Integer.parseInt(name.substring(0, name.indexOf('@')));
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isProcessCPU() {
		return sunOs != null;
	}

	/**
	 * The process CPU time in ns, or 0 where the JVM can't tell.
	 */
	public static long getProcessCPU() {
		return sunOs == null ? 0 : sunOs.getProcessCpuTime();
	}

	/**
	 * {collection count, collection time in ms} summed over all collectors.
	 */
	public static long[] getCurrentProcGcInfo() {
		long[] out = new long[2];
		List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
		for (int i = 0; i < gcs.size(); i++) {
			out[0] += Math.max(0, gcs.get(i).getCollectionCount());
			out[1] += Math.max(0, gcs.get(i).getCollectionTime());
		}
		return out;
	}

	public static long getCurrentThreadCPUnano() {
		return threads.getCurrentThreadCpuTime();
	}

	/**
	 * CPU time of the current thread in ms.
	 */
	public static long getCurrentThreadCPU() {
		return threads.getCurrentThreadCpuTime() / 1000000L;
	}

	public static long getThreadCPU(long id) {
		return threads.getThreadCpuTime(id) / 1000000L;
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	public static long getThreadAllocBytes(long id) {
		return sunThreads == null ? 0 : sunThreads.getThreadAllocatedBytes(id);
	}
}
