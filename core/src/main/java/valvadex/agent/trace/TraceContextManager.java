/*
 * Keeps a registry of live TraceContexts keyed by a long id, plus a per-thread binding to the
 * current context. Each start/end pair uses a different key: the thread id for plain threads, txid
 * for batches, and a fresh KeyGen value for async work. That async key is also held in one static
 * currentTraceId, which lets another thread adopt the context. The matching end call must receive
 * the same key, or the entry stays registered.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>();
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	/**
	 * A single process-wide value naming the most recently started or handed-off async context;
	 * each startAsync or endLocalThreading overwrites it.
	 */
	private static long currentTraceId = 0;

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	/**
	 * Snapshot keyed by txid rather than by the registry key, with currentElapsed refreshed on
	 * each context; any exception during enumeration is swallowed and the partial map returned.
	 */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					ctx.currentElapsed = ctx.getElapsedTime();
					out.put(ctx.txid, ctx);
				}
			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Linear scan over the live contexts; any exception during the scan yields null.
	 */
	public static Thread findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx == null)
					continue;
				if (ctx.thread.getId() == threadid)
					return ctx.thread;
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static long getCurrentTraceId() {
		return currentTraceId;
	}

	/**
	 * An open context bound to this thread wins. Otherwise the context named by currentTraceId is
	 * adopted, if still open: it is bound to this thread, its thread field is repointed here, and
	 * an AsyncCtx step is recorded.
	 */
	public static TraceContext getCurrentAsyncContext() {
		TraceContext ctx = local.get();
		if (ctx != null && ctx.closed == false) {
			return ctx;
		}
		if (currentTraceId == 0) {
			return null;
		}
		ctx = entry.get(currentTraceId);
		if (ctx != null && ctx.closed == false) {
			local.set(ctx);
			ctx.thread = Thread.currentThread();
			debug(ctx);
			return ctx;
		} else {
			return null;
		}
	}

	/**
	 * Records which thread adopted the context as a message step with the thread id and name,
	 * timed relative to the context start.
	 */
	private static void debug(TraceContext ctx) {
		MessageStep p = new valvadex.lang.step.MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(p);
	}

	/**
	 * Requires o.thread to be set, since its id becomes the registry key; end must receive that
	 * same id.
	 */
	public static void start(TraceContext o) {
		o.tx_threading_id = o.thread.getId();
		local.set(o);
		entry.put(o.tx_threading_id, o);
	}

	public static void end(long threading_id) {
		local.set(null);
		entry.remove(threading_id);
	}

	public static void startBatch(TraceContext o) {
		o.tx_threading_id = o.txid;
		local.set(o);
		entry.put(o.txid, o);
	}

	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}



	/**
	 * A fresh key is both the registry key and the new currentTraceId, replacing any earlier async
	 * handoff.
	 */
	public static void startAsync(TraceContext o) {
		o.tx_threading_id = KeyGen.next();
		currentTraceId = o.tx_threading_id;
		local.set(o);
		entry.put(o.tx_threading_id, o);

	}

	/**
	 * Unbinds this thread but leaves the entry registered and points currentTraceId at it, so
	 * another thread can pick it up via getCurrentAsyncContext.
	 */
	public static void endLocalThreading(TraceContext ctx) {
		local.set(null);
		currentTraceId = ctx.tx_threading_id;
	}

	/**
	 * Resets currentTraceId only if it still names this key, so a newer async context started
	 * since is not disturbed.
	 */
	public static void endAsync(long key) {
		local.set(null);
		entry.remove(key);
		if (currentTraceId == key) {
			currentTraceId = 0;
		}
	}

	/**
	 * Returns null when no context is bound to the calling thread.
	 */
	public static Step[] getTxProfile(int n) {
		TraceContext ctx = getLocalContext();
		if (ctx == null)
			return null;

		return ctx.profile.getLastSteps(n);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.set(null);
	}

	/**
	 * Only presence matters: openAsync stores a non-null marker for this thread and closeAsync
	 * clears it.
	 */
	private static ThreadLocal<Object> asyncFlag = new ThreadLocal<Object>();

	public static boolean isAsyncRun() {
		return (asyncFlag.get() != null);
	}

	public static void closeAsync() {
		asyncFlag.set(null);
	}

	public static void openAsync() {
		asyncFlag.set("");
	}


}
