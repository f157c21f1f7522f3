package valvadex.agent.counter.task.res.util;

/**
 * JmxProxy over com.ibm.lang.management.OperatingSystemMXBean (IBM and OpenJ9).
 */
public class JmxIBMProxy extends JmxProxy {
	public JmxIBMProxy() {
		super("com.ibm.lang.management.OperatingSystemMXBean", "getTotalPhysicalMemory");
	}
}
