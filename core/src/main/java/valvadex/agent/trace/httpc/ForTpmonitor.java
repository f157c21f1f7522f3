/*
 * Handles calls whose first argument identifies the target. start stores the argument's string
 * form as the URL, runs the remote-call plugin and then sets the port to -1, overriding any port
 * set earlier. end produces no end value.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.agent.trace.httpc.HttpcTraceHelper.IHelper;
import valvadex.util.ObjectUtil;

public class ForTpmonitor implements IHelper{
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		if (hookPoint.args != null && hookPoint.args.length > 0) {
			ctx.httpc_url = ObjectUtil.toString(hookPoint.args[0]);
		}
		PluginRemoteCall.process(ctx, hookPoint);
		ctx.httpc_port=-1;
		return true;
	}
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}

}
