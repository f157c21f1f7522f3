/*
 * Static helpers keep the previous /proc readings between calls, so getCpu and getProcCpu report
 * shares over the interval since their last call. Both are synchronized because that state is
 * shared. Any read or parse failure yields null or 0 rather than an exception.
 */
package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.util.FileUtil;

/**
 * System figures from Linux /proc: CPU shares from the deltas of /proc/stat between calls (null on
 * the first), the process CPU from /proc/<pid>/stat (clock ticks of 10 ms), memory from
 * /proc/meminfo in kB.
 */
public class LinuxProcStatUtil {
	public static class CPUStat {
		public float pct, system, user, iowait, steal, irq;
	}

	public static class Memory {
		public long total, available, swapfree, swaptotal;
	}

	private static long[] lastCpu;
	private static long lastProcTicks, lastProcTime;

	public static boolean isLinux() {
		return new File("/proc/stat").canRead();
	}

	public static synchronized CPUStat getCpu() {
		try {
			// The first line is the aggregate cpu row. f[i + 1] skips its label and reads the
			// first eight counters.
			String[] f = firstLine("/proc/stat").trim().split("\\s+");
			long[] v = new long[8];
			for (int i = 0; i < v.length; i++)
				v[i] = Long.parseLong(f[i + 1]);
			long[] last = lastCpu;
			// The new sample is stored before the checks, so a call that returns null still
			// becomes the baseline.
			lastCpu = v;
			if (last == null)
				return null;
			float[] d = new float[8];
			float total = 0;
			for (int i = 0; i < d.length; i++)
				total += d[i] = v[i] - last[i];
			if (total <= 0)
				return null;
			// user nice system idle iowait irq softirq steal
			CPUStat c = new CPUStat();
			c.user = (d[0] + d[1]) * 100 / total;
			c.system = d[2] * 100 / total;
			c.iowait = d[4] * 100 / total;
			c.irq = (d[5] + d[6]) * 100 / total;
			c.steal = d[7] * 100 / total;
			// Busy excludes idle and iowait. Example: deltas of user 30, system 10, idle 50 and
			// iowait 10 give total 100, pct 40 and iowait 10.
			c.pct = (total - d[3] - d[4]) * 100 / total;
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	/** The share of all cores that the process used since the last call. */
	public static synchronized float getProcCpu(int pid) {
		try {
			String line = firstLine("/proc/" + pid + "/stat");
			// The process name in parentheses may hold spaces, so fields are taken after the last
			// ")". f[0] is then the state, and f[11] and f[12] are utime and stime.
			String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
			long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
			long now = System.currentTimeMillis();
			long dt = now - lastProcTime, dticks = ticks - lastProcTicks;
			boolean first = lastProcTime == 0;
			lastProcTime = now;
			lastProcTicks = ticks;
			if (first || dt <= 0)
				return 0;
			// Example: 50 ticks over 1000 ms on 4 cores give 50 × 10 × 100 / 1000 / 4 = 12.5.
			return dticks * 10f * 100 / dt / Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
			return 0;
		}
	}

	public static Memory getMemory() {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader("/proc/meminfo"));
			Memory m = new Memory();
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				String[] f = line.split("\\s+");
				// Each line reads "Key: value kB". A line that does not parse makes the whole
				// result null.
				long v = Long.parseLong(f[1]);
				if (f[0].equals("MemTotal:"))
					m.total = v;
				else if (f[0].equals("MemAvailable:"))
					m.available = v;
				else if (f[0].equals("SwapTotal:"))
					m.swaptotal = v;
				else if (f[0].equals("SwapFree:"))
					m.swapfree = v;
			}
			return m;
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(r);
		}
	}

	static String firstLine(String file) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			return r.readLine();
		} finally {
			r.close();
		}
	}
}
