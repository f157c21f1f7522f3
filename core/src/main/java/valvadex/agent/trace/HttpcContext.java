package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.Step;

/**
 * The token startHttpc returns to endHttpc: the context, the open step, the hook arguments and
 * the helper that read the call.
 */
public class HttpcContext {
	public TraceContext context;
	public Step step;
	public HookArgs hookArgs;
	public HttpcTraceHelper.IHelper helper;

	public HttpcContext(TraceContext context, Step step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = context;
		this.step = step;
		this.hookArgs = hookArgs;
		this.helper = helper;
	}
}
