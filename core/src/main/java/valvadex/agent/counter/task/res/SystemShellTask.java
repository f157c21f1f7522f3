/*
 * Copies CPU, memory, swap and disk figures from static fields of ShellClientThread into the
 * counter pack when its plugin reports success. Cores, metering and IP are set on every call.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.ShellClientThread;
import valvadex.lang.pack.CounterPack1;

public class SystemShellTask implements ICounterTask {

	ShellClientThread thread;

	public void process(CounterPack1 p) {
		// The instance is fetched on the first call only and kept. The values below are read from
		// static fields.
		if (thread == null)
			thread = ShellClientThread.getInstance();

		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.metering = p.cpu_cores;
		p.host_ip = SecurityMaster.getInstance().IP;

		// When pluginOk is false, the metric fields keep whatever the pack already held.
		if (ShellClientThread.pluginOk) {
			p.cpu = ShellClientThread.cpu * ConfSysMon.correction_factor_cpu;
			p.cpu_sys = ShellClientThread.cpu_sys;
			p.cpu_usr = ShellClientThread.cpu_usr;
			p.cpu_proc = ShellClientThread.cpu_proc * ConfSysMon.correction_factor_pcpu;
			p.mem = ShellClientThread.mem;
			p.swap = ShellClientThread.swap;
			p.disk = ShellClientThread.disk;
		}
	}
}
