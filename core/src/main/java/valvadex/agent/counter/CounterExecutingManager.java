/*
 * Runs periodic counter collection on one daemon thread. Each cycle waits for a wall-clock
 * boundary of the interval and fills a fresh CounterPack1 through the registered ICounterTask list
 * and the extra-counter plugins. It then sends the pack and calls several per-cycle hooks. The
 * task list is filled once at the start of run and only read afterwards on the same thread.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.PackVersion;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.agent.trace.BizMonHelpThread;
import valvadex.lang.pack.CounterPack1;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.ClassUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CounterExecutingManager extends Thread {
	private static CounterExecutingManager instance;

	/**
	 * Synchronized so that concurrent first calls create and start only one thread. As a daemon it
	 * does not keep the JVM alive.
	 */
	public static final synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();

	public void run() {
		Configure conf = Configure.getInstance();
		// Tasks run in this list order against the same pack each cycle.
		tasks.add(new ServiceTransaction());
		tasks.add(new ServiceActiveTransaction());
		tasks.add(new RealtimeUser());
		tasks.add(new ResProcGC());
		tasks.add(new ResProcHeap());

		tasks.add(new ServiceHttpCall());
		tasks.add(new ResProcCPU());
		tasks.add(new ResSysCPU());

		tasks.add(new ServiceSql());

		tasks.add(new ResThreadCount());
		tasks.add(new AgentInfo());
		tasks.add(new ResDBCount());

		tasks.add(new ResWasThreadPool());
		tasks.add(new ResProcFD());

		tasks.add(new PackVersion());

		// Blocks until configuration has loaded, before BlockingDetect state is loaded and the
		// interval is read.
		conf.waitForInit();
		BlockingDetect.getInstance().load();

		int interval = (conf._counter_interval < 5000 ? 5000 : conf._counter_interval);
		long lastSysTime = System.currentTimeMillis();
		for (;;) {
			sleepx(interval / 1000);
			// Aligns the pack time to the interval, e.g. 1234567 ms with a 5000 ms interval gives
			// 1230000.
			long time = (DateUtil.currentTime() / interval) * interval;
			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			// Elapsed seconds since the last cycle: 5100 ms gives (5100+499)/1000 = 5, while 400
			// ms gives 0.
			pack.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			lastSysTime = DateUtil.systime();
			// A zero-second cycle is dropped whole, with nothing collected or sent and the hooks
			// skipped, though lastSysTime has already moved on.
			if (pack.duration <= 0)
				continue;
			// With counters disabled, the pack is still sent, just without task or plugin
			// processing.
			if (conf.counter_enabled) {
				process(pack);
				PluginExtraCounter.process(pack);
			}
			try {
				TcpRequestMgr.getInstance().logSelf(pack);

				DataPackSender.send(pack);
				BizMonHelpThread.getInstance().send(time);
			} catch (Throwable t) {
				Logger.println("A205", 10, t);
			}

			ParamSecurity.reload();
			BlockingDetect.getInstance().save();

			PerfXExecutor.start();

			ThreadDiskUsage.startThread();
		}
	}

	private CounterPack1 simula(int ohash, CounterPack1 pack) {
		CounterPack1 c2 = new CounterPack1();
		ClassUtil.copy(pack, c2);
		c2.oid = ohash;
		short[] slices = new short[] { (short) KeyGen.rand(20), (short) KeyGen.rand(10), (short) KeyGen.rand(5) };
		c2.active_tx_slice = slices;
		c2.active_tx_count = slices[0] + slices[1] + slices[2];
		c2.tps = KeyGen.rand(30);
		c2.cpu = KeyGen.rand(30) * ConfSysMon.correction_factor_cpu;
		c2.resp_time = KeyGen.rand(1000);
		c2.host_ip = c2.oid;
		c2.heap_use = KeyGen.rand(c2.heap_tot);

		return c2;
	}

	private void process(CounterPack1 pack) {
		// Each task runs in its own try, so a throwing task is logged and the rest still fill the
		// pack.
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("A206", 10, t);
			}
		}
	}

	// waits until the current second is a multiple of the interval
	static void sleepx(int interval) {
		// The 2-second sleep first moves past the second just matched. With a 5-second interval, a
		// cycle ending at second 100 then waits for 105 instead of returning at once, polling
		// every 200 ms.
		ThreadUtil.sleep(2000);
		for (;;) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	private CounterExecutingManager() {
	}
}
