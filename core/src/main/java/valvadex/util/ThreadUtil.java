package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sleeping, waiting and stack text for the agent's threads.
 */
public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits on o until notified; the caller holds o's lock.
	 */
	public static void wait(Object o) {
		try {
			o.wait();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The agent's name for one of its threads, e.g. "ValvaDex-ThreadDump".
	 */
	public static String getName(Object o) {
		return "ValvaDex-" + o.getClass().getSimpleName();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The frames after the first skip, one per line.
	 */
	public static String getStackTrace(StackTraceElement[] se, int skip) {
		StringBuilder sb = new StringBuilder();
		for (int i = skip; i < se.length; i++) {
			sb.append(se[i]).append('\n');
		}
		return sb.toString();
	}
}
