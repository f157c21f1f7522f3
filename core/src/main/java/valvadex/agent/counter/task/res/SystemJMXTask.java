/*
 * Fills the counter pack with CPU, process CPU, memory and swap from a JMX proxy. The proxy is
 * chosen once, at construction, by JVM vendor, and both CPU values are scaled by their correction
 * factors.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.JmxIBMProxy;
import valvadex.agent.counter.task.res.util.JmxProxy;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class SystemJMXTask implements ICounterTask {
	public JmxProxy jmx;
	public SystemJMXTask() {
		if (SystemUtil.IS_JAVA_IBM)
			jmx = new JmxIBMProxy();
		else
			jmx = new JmxSunProxy();
	}

	@Override
	public void process(CounterPack1 p) {
		// The assignments run in order, so if one read throws, the fields before it keep their new
		// values and the later ones stay as they were.
		try {
			p.cpu = (float) jmx.cpu() * ConfSysMon.correction_factor_cpu;
			p.cpu_proc = (float) jmx.processCpu() * ConfSysMon.correction_factor_pcpu;
			p.mem = (float) jmx.mem();
			p.swap = (float) jmx.swap();
		} catch (Exception e) {
		}

		// These run outside the try, so cores, metering and IP are set even when the JMX reads
		// fail.
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.metering = p.cpu_cores;
		p.host_ip = SecurityMaster.getInstance().IP;
	}

}
