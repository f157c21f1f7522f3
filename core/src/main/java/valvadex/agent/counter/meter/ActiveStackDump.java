/*
 * Runs as one daemon thread that samples the live trace contexts every active_stack_second
 * seconds, never less than 2. For each context it builds an ActiveStackPack1 with the transaction
 * id, service hash and elapsed time. It also appends a matching ActiveStackStep to the context's
 * profile, registers each frame under its hash and sends the pack. A pass stops after
 * active_stack_count contexts.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.step.ActiveStackStep;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.ThreadUtil;

public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance = null;
	/**
	 * Creates and starts the thread on the first call; synchronized so that concurrent first
	 * callers cannot start two threads.
	 */
	public final static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		
		while (true) {
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (conf.active_stack_enabled)
					process();
			} catch (Throwable t) {
				Logger.println("A140", 10, t);
			}
		}
	}
	
	
	Configure conf = Configure.getInstance();
	
	public void process() {
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		int sent = 0;
		// n is never read; the loop is bounded by sent, so null contexts skipped below do not use
		// up the active_stack_count quota.
		for (int n = 0; sent < conf.active_stack_count && en.hasMoreElements(); n++) {
			TraceContext ctx = en.nextElement();
			if(ctx==null)
				continue;
			
			int elapsed = ctx.getElapsedTime();
			
			sent++;

			ActiveStackPack1 actStack =new ActiveStackPack1();
			actStack.seq = KeyGen.next();
			actStack.txid=ctx.txid;
			actStack.service = ctx.service_hash;
			ctx.profileActive++;
			
			// The step reuses the pack's seq, so the profile entry and the sent stack share one
			// key.
			ActiveStackStep step = new ActiveStackStep(actStack.seq);
			step.hasCallstack = true;
			StackTraceElement[] se = ctx.thread.getStackTrace();
			
			actStack.time = DateUtil.currentTime();
			step.start_time = elapsed;
			actStack.elapsed = elapsed;
			ctx.profile.addTail(step);
			
			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				// callstack_hash XORs every frame hash, so two stacks with the same frames get the
				// same hash.
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			// The second argument is true on each 100th pack of a pass, e.g. when sent is 100 or
			// 200.
			DataPackSender.send(actStack, sent % 100 == 0);
		}
	}

	
}
