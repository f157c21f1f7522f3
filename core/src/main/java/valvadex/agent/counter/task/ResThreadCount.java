/*
 * Copies the JVM thread counts from ThreadMXBean into each counter pack. When enabled, it also
 * checks for deadlocked threads and sends a THREAD_DEADLOCK event, at most once an hour.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.SystemUtil;

public class ResThreadCount implements ICounterTask {
	ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

	public void process(CounterPack1 pack) {
		pack.thread_total_started = tmb.getTotalStartedThreadCount();
		pack.thread_count = tmb.getThreadCount();
		pack.thread_daemon = tmb.getDaemonThreadCount();
		pack.thread_peak_count = tmb.getPeakThreadCount();
		// On Java 1.5 only the four counts are filled and the deadlock check is skipped.
		if (SystemUtil.IS_JAVA_1_5) 
			return;
		if (Configure.getInstance().detect_deadlock_enabled) {
			try {
				// Errors are swallowed so the thread counts already written still go out with the
				// pack.
				detectDeadLock();
			} catch (Throwable e) {
			}
		}
	}
	/**
	 * Starts at 0, so the first deadlock found is reported at once.
	 */
	long last_time = 0;
	private void detectDeadLock() {
		long ids[] = tmb.findDeadlockedThreads();
		if (ArrayUtil.len(ids) > 0) {
			long now = DateUtil.now();
			// report at most once an hour
			if (now < last_time + 3600000L) {
				return;
			}
			last_time = now;
			EventPack e = new EventPack();
			e.title = "THREAD_DEADLOCK";
			e.level = 30;
			StringBuffer sb = new StringBuffer();
			sb.append("Thread deadlock occur, threads: ");
			// Names at most the first three deadlocked threads, e.g. "a[12],b[15],c[20]".
			for (int i = 0; i < ids.length && i < 3; i++) {
				ThreadInfo t = tmb.getThreadInfo(ids[i]);
				if (i > 0)
					sb.append(",");
				sb.append(t.getThreadName()).append("[" + ids[i] + "]");
			}
			e.message = sb.toString();
			DataPackSender.send(e);
		}
	}
}
