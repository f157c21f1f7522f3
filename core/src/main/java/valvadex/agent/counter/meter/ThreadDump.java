/*
 * A daemon thread writes a text dump of every JVM thread to a timestamped file under
 * valvadex.home/dump, and static helpers list and read those files. trigger creates the singleton
 * thread if needed and notifies it. run waits for that signal, writes a dump only when dumps are
 * enabled and the interval has passed, then sleeps 30 s. Each thread line carries its state, lock
 * counts and CPU time, plus the traced transaction when one is found for that thread, followed by
 * its stack.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.Hexa32;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDump extends Thread {
	private static ThreadDump instance = null;

	/**
	 * Synchronized, so concurrent first callers start only one thread.
	 */
	public static final synchronized ThreadDump getInstance() {
		if (instance == null) {
			instance = new ThreadDump();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	public static File getDumpFile(File root, String prefix) {
		// Names resolve to the second, e.g. prefix "valvadex-P-N" gives
		// "valvadex-P-N-yyyyMMdd-HHmmss.wdmp".
		String date = FormatUtil.print(new Date(), "yyyyMMdd-HHmmss");
		String name = prefix + "-" + date + ".wdmp";
		return new File(root, name);
	}

	private static void triggerThreadDump() {
		SecurityMaster secu = SecurityMaster.getInstance();
		PrintWriter out = null;
		try {
			File root = new File(System.getProperty("valvadex.home", "."), "dump");
			if (!root.exists()) {
				root.mkdirs();
			}
			// The "valvadex-" prefix and ".wdmp" suffix are what getDumpFiles and read filter on.
			File file = getDumpFile(root, "valvadex-" + secu.PCODE + "-" + secu.ONAME);
			out = new PrintWriter(new FileWriter(file));

			out.print("pcode=" + SecurityMaster.getInstance().PCODE);
			out.print(" oid=" + SecurityMaster.getInstance().OID);
			out.println(" oname=" + SecurityMaster.getInstance().ONAME);
			out.println(DateUtil.timestamp(System.currentTimeMillis()));
			ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
			long[] thread = tmb.getAllThreadIds();
			for (int i = 0; i < thread.length; i++) {
				try {
					// Each thread's info is fetched with up to 500 stack frames; a thread that
					// ended after the id list was taken yields null and is skipped.
					ThreadInfo fo = tmb.getThreadInfo(thread[i],500);
					if (fo != null) {
						long _id = fo.getThreadId();
						String _name = fo.getThreadName();
						String _stat = fo.getThreadState().toString();
						// Thread CPU time is converted from nanoseconds to milliseconds.
						long _cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;

						out.print(i + " :::thread::: ");
						out.print(_id + " ");
						out.print(_name + " ");
						out.print(_stat + " ");
						// The lock, blocked and waited details are left out on IBM JVMs.
						if (!SystemUtil.IS_JAVA_IBM) {
							printThreadInfo(out, fo);
						}
						out.print(_cpu + "cpu");

						TraceContext ctx = TraceContextManager.getContext(_id);
						if (ctx != null) {
							out.print(" :::tx::: " + Hexa32.toString32(ctx.txid) + " ");
							out.print(ctx.service_name + " ");
							out.print(ctx.getElapsedTime() + "ms ");
							// CPU spent by the transaction is the thread's current CPU minus the
							// CPU recorded when the transaction started.
							out.print(_cpu - ctx.start_cpu + "cpu");
							if (ctx.sql_count > 0) {
								out.print(": sql #" + ctx.sql_count + " " + ctx.sql_time + "ms");
							}
							if (ctx.httpc_count > 0) {
								out.print(": httpc #" + ctx.httpc_count + " " + ctx.httpc_time + "ms");
							}
						}
						out.println("");
						out.println("");
						printStack(out, fo);
						out.println("");
					}
				} catch (Throwable e) {
				}
			}
			
		} catch (Throwable e) {
			// Failures creating or writing the file are logged; the finally block closes the
			// writer either way.
			Logger.println("A212",10, e.toString());
		}finally{
			FileUtil.close(out);
		}
	}

	private static void printThreadInfo(PrintWriter out, ThreadInfo fo) {
		// The owner id is -1 when no thread owns the lock this thread is waiting on, so the lock
		// part is printed only when an owner exists.
		if (fo.getLockOwnerId() >= 0L) {
			out.print(",locked #" + fo.getLockName() + " owner " + fo.getLockOwnerName());
		}
		out.print(",blked #" + fo.getBlockedCount());
		long t = fo.getBlockedTime();
		// Blocked and waited times are -1 when contention monitoring is off, so they are printed
		// only when measured.
		if (t >= 0L) {
			out.print(" time " + t);
		}
		out.print(",waited #" + fo.getWaitedCount());
		t = fo.getWaitedTime();
		if (t >= 0L) {
			out.print(" time " + t);
		}
		out.print(": ");
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		StackTraceElement[] se = f.getStackTrace();
		if (se != null) {
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null) {
					out.println("\t" + se[i]);
				}
			}
		}
	}

	@Override
	public void run() {
		// Starts at 0, so the first signal after startup writes a dump at once.
		long last_active = 0;
		while (true) {
			synchronized (this) {
				ThreadUtil.wait(this);
			}
			if (Configure.getInstance().thread_dump_enabled) {
				long now = System.currentTimeMillis();
				// The configured interval has a floor of 10 s; for example, with
				// thread_dump_interval set to 5000, dumps are still at least 10000 ms apart.
				if (now - last_active > Math.max(Configure.getInstance().thread_dump_interval, 10000)) {
					last_active = now;
					triggerThreadDump();
				}
			}
			ThreadUtil.sleep(30000);
		}
	}

	/**
	 * notifyAll must be called while holding the monitor of the thread object that run waits on.
	 */
	public static void trigger() {
		Object lock = getInstance();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Maps each dump file name to its size in bytes and stops after 100 entries; a missing
	 * directory makes listFiles return null, which gives an empty map.
	 */
	public static MapValue getDumpFiles() {
		MapValue out = new MapValue();
		String valvadex_prefix = "valvadex-";
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File[] files = dir.listFiles();
		int len = files == null ? 0 : files.length;
		for (int i = 0; i < len; i++) {
			if (files[i].isDirectory())
				continue;
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix) && name.endsWith(".wdmp")) {
				try {
					out.put(files[i].getName(), files[i].length());
				} catch (Exception e) {
				}
				if (out.size() >= 100)
					break;
			}

		}
		return out;
	}

	/**
	 * Returns a dump file's contents by plain name, or null when the name is null, lacks the
	 * prefix, contains a path separator, the file is unreadable, or reading fails.
	 */
	public static String read(String file) {
		if (file == null)
			return null;
		String valvadex_prefix = "valvadex-";
		if (file.startsWith(valvadex_prefix) == false)
			return null;
		// only plain file names inside the dump directory
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File dump = new File(dir, file);
		if (dump.canRead() == false) {
			return null;
		}
		long available = dump.length();
		// At most 4 MB is read, so a larger file comes back truncated.
		long readable = Math.min(available, 4 * 1024 * 1024);
		byte[] buff = new byte[(int) readable];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(dump, "r");
			r.read(buff);
			return new String(buff);
		} catch (Throwable e) {

		} finally {
			FileUtil.close(r);
		}
		return null;
	}
}
