/*
 * Fills the counter pack from Sigar: the CPU breakdown, process CPU, disk, memory, swap and,
 * optionally, TCP connection states. Around these readings it raises CPU and disk alerts, and it
 * triggers a thread dump when CPU passes the configured threshold. Any exception in the readings
 * is swallowed, and cores, metering, IP and the dump check are still handled.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.NETSTAT;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.Swap;
import valvadex.util.DeferredRun;

public class SystemSigarTask implements ICounterTask {

	private ISigar sigar;

	public SystemSigarTask() {
		sigar = SigarFactory.create();
		// One CPU reading is taken here and its result is discarded.
		sigar.getCpuPerc();
	}

	/**
	 * Disk usage goes through DeferredRun with the configured interval and 0 as its initial value.
	 * A query taking 500 ms or more is logged as a warning.
	 */
	private DeferredRun<Float> disk = new DeferredRun<Float>(new DeferredRun.Exec<Float>() {
		@Override
		public Float call() {
			long stime = System.currentTimeMillis();
			FileSystemUsage fs = sigar.getFileSystemUsage(ConfSysMon.sigar_disk_path);
			long etime = System.currentTimeMillis();
			if (etime - stime >= 500) {
				Logger.red("Warning!! sigar.disk(\"" + ConfSysMon.sigar_disk_path + "\") " +  (etime - stime) + " ms");
			}
			// usedPercent is a fraction, so 0.42 becomes 42.
			return fs == null ? 0f : (float) (fs.usedPercent * 100);
		}
	}, ConfSysMon.sigar_disk_interval, 0f);

	@Override
	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.metering = p.cpu_cores;
		p.host_ip = SecurityMaster.getInstance().IP;
		try {
			doProcess(p);
		} catch (Exception e) {
		}
		Configure conf = Configure.getInstance();
		// If doProcess failed before setting p.cpu, the value compared here is whatever the pack
		// already held.
		if (conf.thread_dump_enabled && conf.thread_dump_cpu > 0) {
			if (p.cpu > conf.thread_dump_cpu) {
				ThreadDump.trigger();
			}
		}
	}

	/**
	 * The start time of the current run of readings at or above the CPU event percent, or zero
	 * when no run is active.
	 */
	private long last_over_start;

	private void doProcess(CounterPack1 p) {
		if (sigar == null || sigar.isOk() == false) return;
		
		long now =System.currentTimeMillis();

		CpuPerc vc = sigar.getCpuPerc();
		if (vc != null) {
			p.cpu = (float) (vc.total * 100 * ConfSysMon.correction_factor_cpu);
			p.cpu_sys = (float) (vc.sys * 100);
			p.cpu_usr = (float) (vc.user * 100);
			p.cpu_wait = (float) (vc.wait * 100);
			p.cpu_steal = (float) (vc.stolen * 100);
			p.cpu_irq = (float) (vc.irq * 100);
		}

		// The alert fires once a run lasts the configured duration, and then the run resets, so
		// continued high CPU alerts again only after another full duration. For example, with a 60
		// s duration and 10 s ticks starting at t=0, alerts come at 60 s and 130 s.
		if (ConfSysMon.cpu_event_enabled) {
			if (p.cpu >= ConfSysMon.cpu_event_percent) {
				if (last_over_start == 0) {
					last_over_start = now;
				}
			}else{
				last_over_start=0;
			}
			if (last_over_start > 0 && (now - last_over_start) >= ConfSysMon.cpu_event_duration) {
				Alert.cpuRate(p.cpu);
				last_over_start=0;
			}
		
		}
		

		ProcCpu pcpu = sigar.getProcCpu(sigar.getPid());
		if (pcpu != null) {
			p.cpu_proc = (float) (pcpu.percent * ConfSysMon.correction_factor_pcpu);
		}

		if (ConfSysMon.sigar_disk_enabled) {
			// The interval is set on every call, so configuration changes take effect without
			// rebuilding the task.
			disk.setInterval(ConfSysMon.sigar_disk_interval);
			p.disk = disk.call();
		}

		// Unlike the CPU alert, the disk alert has no duration: it fires on every call while
		// p.disk is at or above the limit.
		if (ConfSysMon.disk_event_enabled) {
			if (p.disk >= ConfSysMon.disk_event_percent) {
				Alert.diskRate(p.disk);
			}
		}

		Mem m = sigar.getMem();
		if (m != null) {
			p.mem = (float) m.usedPercent;
		}

		Swap w = sigar.getSwap();
		if (w != null) {
			// Zero total swap gives 0 instead of dividing; for example, 1 GB used of 4 GB gives
			// 25.
			p.swap = w.total == 0 ? 0 : (float) (w.used * 100.0 / w.total);
		}

		if (Configure.getInstance().counter_netstat_enabled) {
			NetStat nets = sigar.getNetStat();
			// A new NETSTAT is attached even when Sigar returns no data. FIN_WAIT_1 and FIN_WAIT_2
			// are summed into fin_w.
			p.netstat = new NETSTAT();
			if (nets != null) {
				p.netstat.est = nets.established;
				p.netstat.fin_w = nets.finWait1 + nets.finWait2;
				p.netstat.clo_w = nets.closeWait;
				p.netstat.tim_w = nets.timeWait;
			}
		}
	}
}
