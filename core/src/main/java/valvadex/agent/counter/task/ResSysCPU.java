/*
 * Fills the system CPU part of each counter pack by handing it to one platform-specific task,
 * chosen from ConfSysMon.findType(). The choice is made on the first process call and made again
 * whenever a config-change hook fires, so process always delegates to whichever task the latest
 * update installed.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfWatchLog;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemShellTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.agent.kube.KubeClient;
import valvadex.agent.logcheck.GcWatchManager;
import valvadex.agent.logcheck.WatchLogManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;

public class ResSysCPU implements ICounterTask {
	protected byte systype = SYSTYPE.NONE;
	/**
	 * No-op placeholder, so process has a target before the first update and also if that update
	 * throws.
	 */
	protected ICounterTask sysmon = new ICounterTask() {
		public void process(CounterPack1 pack) {
		}
	};

	private boolean first = true;

	public void process(CounterPack1 pack) {
		if (first) {
			try {
				update(Configure.getInstance());
				ConfObserver.add("ResSysCPU", new Runnable() {
					public void run() {
						update(Configure.getInstance());
					}
				});
			} catch (Throwable t) {
				Logger.red("[ResSysCPU] " + t);
			}
			// Set even when update throws, so the first-call setup never repeats; if the failure
			// came before ConfObserver.add, no reload hook is registered.
			first = false;
		}
		sysmon.process(pack);
	}

	/**
	 * The getInstance calls are made only for their side effect of creating these singletons; init
	 * runs on every update, including config reloads.
	 */
	private void init() {
		/// watchlog check
		if (ConfWatchLog.watchlog_enabled) {
			WatchLogManager.getInstance();
			GcWatchManager.getInstance();
		}
		// k8s metadata
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			KubeClient.getInstance();
		}
		// AWS
		if (ConfSysMon.aws_ecs_enabled) {
			AwsEcsClientThread.getInstance();
		}
	}

	private void update(Configure conf) {
		init();

		byte thisType = ConfSysMon.findType();
		// An unchanged type keeps the current task object, so any state it holds survives a
		// reload.
		if (this.systype == thisType) {
			return;
		}

		this.systype = thisType;

		switch (thisType) {
		case SYSTYPE.ECS: {
			sysmon = new SystemECSTask();
			Logger.println("SysCpu", "System CPU collected by 'ECS' task");
			break;
		}
		case SYSTYPE.KUBE: {
			sysmon = new SystemKubeTask();
			Logger.println("SysCpu", "System CPU collected by 'KUBE' task");
			break;
		}
		case SYSTYPE.LINUX: {
			sysmon = new SystemLinuxTask();
			Logger.println("SysCpu", "System CPU collected by 'LNUX /proc/stat'");
			break;
		}
		case SYSTYPE.JMX: {
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task");
			break;
		}
		case SYSTYPE.SHELL: {
			sysmon = new SystemShellTask();
			Logger.println("SysCpu", "System CPU collected by 'Shell'");
			break;
		}
		case SYSTYPE.SIGAR: {
			sysmon = new SystemSigarTask();
			Logger.println("SysCpu", "System CPU collected by 'Sigar'");
			break;
		}
		// Covers SYSTYPE.NONE and any unlisted value, falling back to JMX.
		default:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task(none)");
			break;
		}
	}
}
