/*
 * Records method-level steps in the current thread's trace. start and end delegate to TraceMain,
 * and end also stores any throwable on the local context. method adds a finished step whose
 * elapsed time the caller supplies.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class TxMethod {
	public static Object start(String methodName) {
		int hash = HashUtil.hash(methodName);
		DataTextAgent.addMethod(hash, methodName);
		return TraceMain.startMethod(hash, methodName);
	}

	/**
	 * Skips hashing and registration. The caller supplies a hash already registered, for example
	 * one returned by addMethodName.
	 */
	public static Object start(int methodHash, String methodName) {
		return TraceMain.startMethod(methodHash, methodName);
	}

	public static int addMethodName(String methodName) {
		int hash = HashUtil.hash(methodName);
		DataTextAgent.addMethod(hash, methodName);
		return hash;
	}

	public static void end(Object tracer, Throwable thr) {
		TraceMain.endMethod(tracer, thr);
		if (thr != null) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.exception = thr;
			}
		}

	}

	public static void method(String methodName, Throwable thr, int elapsed){
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		// With a throwable the step is a MessageStep carrying the message, and its name is
		// registered as message text rather than as a method name.
		if (thr != null){
			ctx.exception = thr;
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(methodName);
			step.time = elapsed;
			step.desc = thr.getMessage();
			DataTextAgent.MESSAGE.add(step.hash, methodName);
			ctx.profile.add(step);
		} else {
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(methodName);
			step.elapsed = elapsed;
			DataTextAgent.addMethod(step.hash, methodName);
			ctx.profile.add(step);
		}
	}

}
