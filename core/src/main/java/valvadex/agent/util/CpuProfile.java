/*
 * Samples every JVM thread's CPU time and allocated bytes at a configured interval and, after a
 * trigger, appends a fixed number of reports to a dump file. run owns the session state: changing
 * debug_cpu_trigger starts a new session with a fresh file timestamp and empty per-thread
 * baselines. process compares each thread against lastValTable, updating it in place. It then
 * writes the threads with the largest deltas, with their stacks and any active transaction.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.var.L2;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.Pair;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * A debug thread that appends each thread's CPU and allocation deltas, with stacks, to a file
 * under valvadex.home/dump.
 */
public class CpuProfile extends Thread {
	private static CpuProfile instance = null;

	public static final synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	public void run() {
		// Starting at -1 makes the first enabled pass see a changed trigger and begin a session at
		// boot, unless the trigger itself is -1. Otherwise dump_id at Integer.MAX_VALUE keeps the
		// thread idle until the trigger value changes.
		int trigger = ConfDebug.debug_cpu_boot_start ? -1 : ConfDebug.debug_cpu_trigger;
		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		if (!root.exists()) {
			root.mkdirs();
		}
		String time = DateUtil.ymdhms(DateUtil.currentTime());
		int dump_id = Integer.MAX_VALUE;
		long lastCpu = SysJMX.getProcessCPU();
		long lastGc[] = SysJMX.getCurrentProcGcInfo();
		while (true) {
			ThreadUtil.sleep(ConfDebug.debug_cpu_interval);
			if (!ConfDebug.debug_cpu_enabled) {
				continue;
			}
			if (trigger != ConfDebug.debug_cpu_trigger) {
				dump_id = 0;
				time = DateUtil.ymdhms(DateUtil.currentTime());
				lastValTable.clear();
				trigger = ConfDebug.debug_cpu_trigger;
			}

			if (dump_id >= ConfDebug.debug_cpu_dump_count) {
				continue;
			}

			SecurityMaster secu = SecurityMaster.getInstance();
			// Pass 0 only sets baselines for the process and the threads, so written reports start
			// at id 1. With debug_cpu_dump_count 5, a session writes reports 1 to 4.
			if (dump_id == 0) {
				try {
					lastCpu = SysJMX.getProcessCPU();
					lastGc = SysJMX.getCurrentProcGcInfo();
					process(null);
				} catch (Throwable e) {
				}
			} else {
				PrintWriter out = null;
				try {
					File file = getDumpFile(root, "valvadex-cpu-" + secu.PCODE + "-" + secu.ONAME, time);
					// The file is opened in append mode, so every report of a session lands in the
					// same file.
					out = new PrintWriter(new FileWriter(file, true));
					out.println();
					long nowCpu = SysJMX.getProcessCPU();
					long nowGc[] = SysJMX.getCurrentProcGcInfo();
					StringBuffer sb = new StringBuffer();
					sb.append(AnsiPrint.yellow("#" + dump_id + " Time: " + DateUtil.timestamp()));
					sb.append(AnsiPrint.green(" @cpu ")).append(FormatUtil.print(nowCpu - lastCpu, "#,##0"));
					sb.append(AnsiPrint.green(" @gc ")).append(FormatUtil.print(nowGc[0] - lastGc[0], "#,##0"));
					sb.append(AnsiPrint.green(" @gcTime ")).append(FormatUtil.print(nowGc[1] - lastGc[1], "#,##0"));
					lastCpu = nowCpu;
					lastGc = nowGc;
					out.println(sb);
					process(out);
					out.flush();
				} catch (Throwable e) {
				} finally {
					FileUtil.close(out);
				}

			}
			// A failed pass still counts toward debug_cpu_dump_count.
			dump_id++;
		}
	}

	public static File getDumpFile(File root, String prefix, String time) {
		String name = prefix + "." + time + ".wdmp";
		return new File(root, name);
	}

	/**
	 * Per thread id, v1 holds the last CPU time in milliseconds and v2 the last allocated bytes.
	 * intern creates an entry for an unseen thread, and the map holds at most 2000 entries.
	 */
	private LongKeyLinkedMap<L2> lastValTable = new LongKeyLinkedMap<L2>() {
		protected L2 create(long key) {
			return new L2();
		}
	}.setMax(2000);

	/**
	 * One thread's totals and the change since the previous pass.
	 */
	private static class VALUE {
		String name;
		long cpu;
		long mem;
		long dcpu;
		long dmem;
		public VALUE(String name, long cpu, long mem, long dcpu, long dmem) {
			this.name = name;
			this.cpu = cpu;
			this.mem = mem;
			this.dcpu = dcpu;
			this.dmem = dmem;
		}
	}

	private void process(PrintWriter out) {
		LongKeyLinkedMap<VALUE> thisList = new LongKeyLinkedMap<VALUE>();

		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] thread = tmb.getAllThreadIds();
		for (int i = 0; i < thread.length; i++) {

			ThreadInfo fo = tmb.getThreadInfo(thread[i]);
			long id = fo.getThreadId();
			String name = fo.getThreadName();
			long mem = SysJMX.getThreadAllocBytes(thread[i]);
			// Converts nanoseconds to milliseconds: 2,500,000,000 ns is 2500 ms, and with a stored
			// 2000 the delta is 500.
			long cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;
			L2 v = lastValTable.intern(id);
			long dcpu = cpu - v.v1;
			long dmem = mem - v.v2;
			v.v1 = cpu;
			v.v2 = mem;
			thisList.put(id, new VALUE(name, cpu, mem, dcpu, dmem));
		}
		// A null writer means a baseline pass: values are stored, but nothing is sorted or
		// printed.
		if (out == null) {
			return;
		}
		// Orders by largest allocation delta first, then largest CPU delta, then higher thread id.
		thisList.sort(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<VALUE>>() {
			public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o1, LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o2) {
				int d = CompareUtil.compareTo(o2.getValue().dmem, o1.getValue().dmem);
				if (d != 0) {
					return d;
				}
				d = CompareUtil.compareTo(o2.getValue().dcpu, o1.getValue().dcpu);
				if (d != 0) {
					return d;
				}
				return CompareUtil.compareTo(o2.getKey(), o1.getKey());
			}
		});

		LongEnumer en = thisList.keys();
		// Prints at most debug_cpu_dump_thread_count threads, taken in the sorted order.
		for (int i = 0; i < ConfDebug.debug_cpu_dump_thread_count && en.hasMoreElements(); i++) {
			long id = en.nextLong();
			VALUE v = thisList.get(id);
			out.println("");
			out.print(":::thread::: " + id + " ");
			out.print(v.name + " ");
			out.print("cpu " + FormatUtil.print(v.cpu, "#,##0") + AnsiPrint.green(" @cpu " + FormatUtil.print(v.dcpu, "#,##0")));

			out.print(" mem " + FormatUtil.print(v.mem, "#,##0") + AnsiPrint.green(" @mem " + FormatUtil.print(v.dmem, "#,##0")));

			TraceContext ctx = TraceContextManager.getContext(id);
			if (ctx != null) {
				out.print(" :::tx::: " + ctx.txid + " " + ctx.service_name + " ");
				out.print((ctx.getElapsedTime()) + "ms ");
				// CPU and memory since the transaction began are the thread totals minus the
				// transaction's start values. Memory is shown only when start_malloc is above
				// zero.
				out.print((v.cpu - ctx.start_cpu) + "cpu");
				if (ctx.start_malloc > 0) {
					out.print((v.mem - ctx.start_malloc) + "mem");
				}

			}
			out.println("");
			try {

				// Takes up to 500 frames, and a failure here skips only this thread's stack.
				printStack(out, tmb.getThreadInfo(id, 500));
			} catch (Throwable e) {

			}
		}
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		if (f == null) {
			return;
		}

		StackTraceElement[] se = f.getStackTrace();
		if (se != null) {
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null)
					out.println("\t" + se[i]);
			}
		}
	}

	/**
	 * Manual check that sorts three pairs with Collections.sort and prints the result.
	 */
	public static void main(String[] args) {
		ArrayList<Pair<Long, Long>> sort = new ArrayList<Pair<Long, Long>>();
		sort.add(new Pair<Long, Long>(1L, 1L));
		sort.add(new Pair<Long, Long>(3L, 3L));
		sort.add(new Pair<Long, Long>(2L, 2L));
		Collections.sort(sort);
		System.out.println(sort);

	}

}
