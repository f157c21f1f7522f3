/*
 * Runs as one daemon thread that samples threads whose names match the async_thread_match
 * patterns. Their stacks go out as ActiveStackPack1 with no transaction or service, and the counts
 * of matching and busy threads are published in pooledThreadCount and activeThreadCount. Thread
 * ids are classified once and cached in target or not_target, each capped at 2000 ids. A
 * configuration observer empties both caches when the match setting changes, so every thread is
 * reclassified. Sampling starts once JVM uptime reaches 5 seconds and then repeats every
 * active_stack_second seconds, never less than 2.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongLinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class AsyncStackDump extends Thread {
	private static AsyncStackDump instance = null;
	public final static synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	String match = null;
	public int pooledThreadCount;
	public int activeThreadCount;

	public void run() {
		while (SysJMX.getUptime() < 5000) {
			ThreadUtil.sleep(1000);
		}
		// Keeps the pattern text in use so that the observer can tell when the setting has
		// changed.
		match = conf.async_thread_match;
		
		ConfObserver.add("AsyncStackDum", new Runnable() {
			public void run() {
				try {
					if (!CompareUtil.equals(match, conf.async_thread_match)) {
						target.clear();
						not_target.clear();
						match = conf.async_thread_match;
					}
				} catch (Throwable e) {
					Logger.println("AsyncStack1",e.getMessage());
				}
			}
		});
		
		while (true) {
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (conf.async_stack_enabled)
					process();
			} catch (Throwable t) {
				Logger.println("AsyncStack2",t.getMessage());
			}
		}
	}
	
	Configure conf = Configure.getInstance();
	LongLinkedSet target = new LongLinkedSet().setMax(2000);
	LongLinkedSet not_target = new LongLinkedSet().setMax(2000);
	
	public void process() {
		// With no patterns no thread can match, so the pass returns early and the two counters
		// keep their previous values.
		StrMatch[] matchList = conf._async_thread_match_set;
		if (matchList.length == 0)
			return;

		int pooled_count = 0;
		int active_count = 0;

		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

		long[] thread = tmb.getAllThreadIds();
		for (long threadId : thread) {
			// Ids already rejected skip the getThreadInfo call entirely.
			if (not_target.contains(threadId))
				continue;
			ThreadInfo f = tmb.getThreadInfo(threadId, conf.trace_active_callstack_depth);
			// getThreadInfo returns null for a thread that is no longer alive, so that id is
			// cached as not a target.
			if(f==null) {
				not_target.put(threadId);
				continue;
			}
				
			// Only ids not yet classified have their name matched, and the result is cached either
			// way.
			if (target.contains(threadId) == false) {
				if (!isOk(f.getThreadName(), matchList)) {
					not_target.put(threadId);
					continue;
				}
				target.put(threadId);
			}

			// Every matching thread counts as pooled, even one with no stack or one that is
			// parked.
			pooled_count++;
			StackTraceElement[] se = f.getStackTrace();
			if (se == null || se.length == 0)
				continue;
			// a thread idling in a known parking method is not counted as active
			if (conf.async_thread_parking_method.contains(se[0].getMethodName().hashCode())
					&& conf.async_thread_parking_class.contains(se[0].getClassName().hashCode()))
				continue;

			active_count++;
			// A thread is still counted once active_count reaches the limit, but no pack is built
			// for it; e.g. with a limit of 3, packs go out for the first 2 active threads only.
			if (active_count >= conf.active_stack_count)
				continue;
			
			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.time = DateUtil.currentTime();
			actStack.seq = KeyGen.next();
			// Zero txid and service are set because these threads are sampled without any trace
			// context.
			actStack.txid = 0;
			actStack.service = 0;

			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			DataPackSender.send(actStack, active_count % 100 == 0);
		}

		// The fields are assigned only after the whole pass, so readers see the totals of the last
		// finished pass.
		this.pooledThreadCount = pooled_count;
		this.activeThreadCount = active_count;
	}

	private boolean isOk(String tname, StrMatch[] pre) {
		for (StrMatch p : pre) {
			if (p.include(tname))
				return true;
		}
		return false;
	}

}
