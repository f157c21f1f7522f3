package valvadex.agent.counter.task.res.util;

/**
 * JmxProxy over com.sun.management.OperatingSystemMXBean (HotSpot and OpenJDK).
 */
public class JmxSunProxy extends JmxProxy {
	public JmxSunProxy() {
		super("com.sun.management.OperatingSystemMXBean", "getTotalPhysicalMemorySize");
	}
}
