/*
 * Static entry points over the current thread's trace context. jump detaches the context from one
 * thread and set attaches it on another, so one trace can follow work handed between threads.
 * profile records a message step, and start and end delegate HTTP service tracing to TraceMain.
 */
package valvadex;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TRACE {

	public static class TrKey {
		public long mtid;
		public int mdepth;
		public long txid;
	}

	public static Object get() {
		return TraceContextManager.getLocalContext();
	}

	/**
	 * With no context on this thread, all three fields stay 0.
	 */
	public static TrKey getTrKey() {
		TrKey trid = new TrKey();
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			trid.mtid = ctx.mtid;
			trid.mdepth = ctx.mdepth;
			trid.txid = ctx.txid;
		}
		return trid;
	}

	/**
	 * Detaches after reading, so this thread stops tracing and the returned context is ready for
	 * set() on the thread that continues the work.
	 */
	public static Object jump() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		TraceContextManager.detach();
		return ctx;
	}

	public static void set(Object ctxObj) {
		// jump() gives null on a thread without a context: there is nothing to attach.
		if (ctxObj == null)
			return;
		TraceContext ctx = (TraceContext) ctxObj;
		// The context is bound to the thread now running it before it is attached.
		ctx.thread = Thread.currentThread();
		TraceContextManager.attach(ctx);
	}

	/**
	 * The title is stored only as its hash, registered in the MESSAGE text table so it can be
	 * resolved later. Without a context on this thread, nothing is recorded.
	 */
	public static void profile(String title, String message, int elapsed, int value) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	/**
	 * Same as the other profile, but with an explicit context, so a thread that does not own the
	 * trace can add steps to it.
	 */
	public static void profile(Object ctxObj, String title, String message, int elapsed, int value) {
		if (ctxObj == null)
			return;

		TraceContext ctx = (TraceContext) ctxObj;
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(step.hash, title);
		step.time = elapsed;
		step.value = value;
		step.desc = message;
		ctx.profile.add(step);
	}

	public static Object start(Object req, Object res) {
		return TraceMain.startHttpService(req, res);
	}

	public static void end(Object stat, Throwable thr) {
		TraceMain.endHttpService(stat, thr);
	}

}
