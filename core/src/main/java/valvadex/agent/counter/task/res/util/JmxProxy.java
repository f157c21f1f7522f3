package valvadex.agent.counter.task.res.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * System figures in percent from the JVM's operating system MBean, read through the vendor's
 * MBean interface by reflection so that the agent links no vendor class.
 */
public abstract class JmxProxy {
	private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	private final Class<?> type;
	private final String totalMemory;

	protected JmxProxy(String type, String totalMemory) {
		Class<?> c = null;
		try {
			c = Class.forName(type);
		} catch (Throwable t) {
		}
		this.type = c;
		this.totalMemory = totalMemory;
	}

	public double cpu() throws Exception {
		return Math.max(0, get("getSystemCpuLoad")) * 100;
	}

	public double processCpu() throws Exception {
		return Math.max(0, get("getProcessCpuLoad")) * 100;
	}

	public double mem() throws Exception {
		double total = get(totalMemory);
		return total <= 0 ? 0 : (total - get("getFreePhysicalMemorySize")) * 100 / total;
	}

	public double swap() throws Exception {
		double total = get("getTotalSwapSpaceSize");
		return total <= 0 ? 0 : (total - get("getFreeSwapSpaceSize")) * 100 / total;
	}

	private double get(String method) throws Exception {
		return ((Number) type.getMethod(method).invoke(os)).doubleValue();
	}
}
