/*
 * Fallback helper that records the hooked class name as the call's URL, hands the context to the
 * remote-call plugin, and produces no end value.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

public class ForDefault implements HttpcTraceHelper.IHelper {

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		ctx.httpc_url = hookPoint.class1;
		PluginRemoteCall.process(ctx, hookPoint);
		return true;
	}
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}
}
