package valvadex.agent.stat;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.IProfileCollector;
import valvadex.agent.util.LeakErrorData;
import valvadex.agent.warning.ExceptionWarning;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * Errors of the transactions. An error's code has the String hashCode of its class name in the
 * high 32 bits and the hash of its message in the low 32 bits; both texts go to the ERROR table.
 * Errors are counted per service, code and text (textType 2 SQL, 4 HTTP call, 0 none) over a
 * period, at most stat_error_max_count keys, and sent as a StatErrorPack. The first time a code
 * occurs in a period, an ErrorSnapPack1 with its message, stack (trace_error_callstack_depth
 * frames) and profile is sent when error_snap_enabled. Each error also goes to ExceptionWarning
 * when exception_enabled.
 */
public class StatError {
	private static StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	private static Configure conf = Configure.getInstance();

	private StatTable table = new StatTable(new String[] { "service", "error", "ttype", "thash" },
			new String[] { "count" });
	private HashSet<Long> snapped = new HashSet<Long>();

	public long addError(Throwable thr, String msg, int service, IProfileCollector profile, byte textType,
			int textHash) {
		return add(thr, msg, service, profile == null ? null : profile.getSteps(), textType, textHash);
	}

	public void addError(LeakErrorData d) {
		add(d.error, d.error.getMessage(), d.service, d.profile, (byte) 2, d.dbc);
	}

	/**
	 * Only the code, with its texts; nothing is counted.
	 */
	public long addHashOnly(Throwable thr, String msg) {
		return code(thr.getClass().getName(), msg);
	}

	private long code(String className, String msg) {
		int classHash = className.hashCode();
		DataTextAgent.ERROR.add(classHash, className);
		int msgHash = 0;
		if (msg != null) {
			msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(msgHash, msg);
		}
		return ((long) classHash << 32) | (msgHash & 0xffffffffL);
	}

	private long add(Throwable thr, String msg, int service, Step[] steps, byte textType, int textHash) {
		String className = thr.getClass().getName();
		long error = code(className, msg);
		table.add(ConfStat.stat_error_max_count, new long[] { service, error, textType, textHash }, 1);
		if (conf.exception_enabled)
			ExceptionWarning.getInstance().addError(className, (int) error, service, textType, textHash);
		if (conf.error_snap_enabled && firstInPeriod(error)) {
			ErrorSnapPack1 p = new ErrorSnapPack1();
			p.service = service;
			p.error = error;
			p.message = msg;
			StringBuffer sb = new StringBuffer(thr.toString());
			StackTraceElement[] se = thr.getStackTrace();
			for (int i = 0; i < se.length && i < conf.trace_error_callstack_depth; i++)
				sb.append("\n\tat ").append(se[i]);
			p.stack = sb.toString();
			p.steps = steps;
			DataPackSender.send(p);
		}
		return error;
	}

	private synchronized boolean firstInPeriod(long error) {
		return snapped.add(error);
	}

	void send(long time) {
		synchronized (this) {
			snapped.clear();
		}
		StatErrorPack p = new StatErrorPack();
		if (table.flush(p.data)) {
			p.time = time;
			DataPackSender.send(p);
		}
	}
}
