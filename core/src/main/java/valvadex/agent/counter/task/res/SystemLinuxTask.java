/*
 * Fills the counter pack from Linux proc statistics: the system CPU breakdown, this process's CPU,
 * and memory and swap percentages. The system and process CPU values are scaled by their
 * correction factors.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

public class SystemLinuxTask implements ICounterTask {
	@Override
	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
		LinuxProcStatUtil.CPUStat c = LinuxProcStatUtil.getCpu();
		// A null reading leaves all CPU breakdown fields unchanged for this pack.
		if (c != null) {
			p.cpu = c.pct * ConfSysMon.correction_factor_cpu;
			p.cpu_sys = c.system;
			p.cpu_usr = c.user;
			p.cpu_wait = c.iowait;
			p.cpu_steal = c.steal;
			p.cpu_irq = c.irq;
		}
		p.cpu_proc = LinuxProcStatUtil.getProcCpu(SysJMX.getProcessPID()) * ConfSysMon.correction_factor_pcpu;

		// Memory
		LinuxProcStatUtil.Memory m = LinuxProcStatUtil.getMemory();
		if (m != null) {
			// Used memory as a percentage of total, e.g. 4 GB available of 16 GB gives 75.
			p.mem = (m.total - m.available) * 100f / m.total;
			// Zero total swap reports 0. Otherwise the result is used swap as a percentage, for
			// example 512 MB free of 2048 MB gives 75.
			p.swap = m.swaptotal == 0 ? 0 : (m.swaptotal - m.swapfree) * 100f / m.swaptotal;
		}
		p.metering = p.cpu_cores;

	}

}
