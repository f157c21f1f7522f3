/*
 * Each line is timestamped, printed to standard output and appended to a file whose name depends
 * on the day and the rotation setting. Rate-limited overloads keep the last write time per id in
 * last. The file writer is reopened whenever the computed path changes, and with rotation on that
 * reopen also deletes old daily files. write and the cleanup it calls run under the class lock,
 * which serializes the shared writer and the SimpleDateFormat fields, which are not thread-safe.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import valvadex.agent.conf.ConfLog;

/**
 * The agent's log: each line goes to the console and to <log_root>/<log_name>-yyyyMMdd.log (one file
 * a day, kept log_keep_days) or <log_name>.log when rotation is off. Ids in log_ignore_set are dropped.
 */
public class Logger {
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Maps each id to the time in milliseconds of its last written line, for the rate-limited
	 * overloads.
	 */
	private static final HashMap<String, Long> last = new HashMap<String, Long>();
	private static PrintWriter out;
	private static String outPath;

	public static void println(String msg) {
		write(msg, null);
	}

	public static void println(String id, String msg) {
		if (!ConfLog.isIgnoreLog(id))
			write("[" + id + "] " + msg, null);
	}

	/** Writes a line of the same id at most once every sec seconds. */
	public static void println(String id, int sec, String msg) {
		println(id, sec, msg, null);
	}

	public static void println(String id, int sec, Throwable t) {
		println(id, sec, String.valueOf(t), t);
	}

	public static void println(String id, int sec, String msg, Throwable t) {
		if (ConfLog.isIgnoreLog(id))
			return;
		synchronized (last) {
			Long tm = last.get(id);
			long now = System.currentTimeMillis();
			// Example: sec=10, last line at t=1000 ms, now=5000 gives 5000 < 11000, so the line is
			// dropped; with sec=0 nothing is suppressed because now is never below tm.
			if (tm != null && now < tm.longValue() + sec * 1000L)
				return;
			// The time is stored only when a line is let through, so suppressed lines do not push
			// the window forward.
			last.put(id, now);
		}
		write("[" + id + "] " + msg, t);
	}

	public static void info(String id, String msg) {
		println(id, msg);
	}

	public static void red(String msg) {
		write("\033[31m" + msg + "\033[0m", null);
	}

	public static void yellow(String msg) {
		write("\033[33m" + msg + "\033[0m", null);
	}

	private static synchronized void write(String msg, Throwable t) {
		Date now = new Date();
		String line = TIME.format(now) + " " + msg;
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line = line + "\n" + sw;
		}
		System.out.println(line);
		try {
			String day = DAY.format(now);
			String name = ConfLog.log_rotation_enabled ? ConfLog.log_name + "-" + day + ".log" : ConfLog.log_name + ".log";
			File file = new File(ConfLog.log_root, name);
			// The path is compared on every write, so a day change in the name or a change of
			// log_root, log_name or rotation opens the new file.
			if (!file.getPath().equals(outPath)) {
				if (out != null)
					out.close();
				file.getParentFile().mkdirs();
				out = new PrintWriter(new FileWriter(file, true));
				outPath = file.getPath();
				// Cleanup runs only when a new file is opened, not on every line.
				if (ConfLog.log_rotation_enabled)
					clearOld(file.getParentFile(), now.getTime());
			}
			out.println(line);
			out.flush();
		} catch (Throwable e) {
			// On any failure the writer is dropped so the next write tries to open the file again;
			// the console copy is already printed.
			out = null;
			outPath = null;
		}
	}

	private static void clearOld(File dir, long now) {
		File[] files = dir.listFiles();
		String prefix = ConfLog.log_name + "-";
		for (int i = 0; files != null && i < files.length; i++) {
			String n = files[i].getName();
			// The length check accepts exactly eight date characters plus ".log" after the prefix.
			if (n.startsWith(prefix) && n.endsWith(".log") && n.length() == prefix.length() + 12) {
				try {
					// The parsed name gives midnight of that day. With log_keep_days=3, a file is
					// deleted once that midnight is more than 4 days before now. Names that do not
					// parse are left alone.
					if (DAY.parse(n.substring(prefix.length(), prefix.length() + 8)).getTime() < now - (ConfLog.log_keep_days + 1) * 86400000L)
						files[i].delete();
				} catch (Exception e) {
				}
			}
		}
	}
}
