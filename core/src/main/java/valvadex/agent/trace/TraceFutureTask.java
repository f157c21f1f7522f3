/*
 * Thin helpers that read or bind the calling thread's TraceContext and, when a thread is started
 * inside a traced transaction, add a "Thread-Start" message step with the new thread's name to
 * that transaction's profile.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TraceFutureTask {
	public static String CTX_FIELD = "_valvadex_ctx_";

	public static TraceContext getContext() {
		return TraceContextManager.getLocalContext();
	}

	public static void attach(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	/**
	 * Text hash registered with DataTextAgent.MESSAGE on first use.
	 */
	private static int THREAD_START = 0;
	/**
	 * Does nothing when no context is bound; errors while building or adding the step are
	 * swallowed.
	 */
	public static void startThread(Thread thread) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (THREAD_START == 0) {
			THREAD_START = HashUtil.hash("Thread-Start");
			DataTextAgent.MESSAGE.add(THREAD_START, "Thread-Start");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = THREAD_START;
			step.desc = thread.getName();
			ctx.profile.add(step);
		} catch (Throwable t) {
		}

	}

}
