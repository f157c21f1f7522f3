/*
 * Records a function name as the call's URL and passes the context to the remote-call plugin. The
 * name is read reflectively from the hooked object's getName method. After more than ten failures,
 * only the class name is used.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Method;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.plugin.Wrapper;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

public class ForJCoFunction implements  HttpcTraceHelper.IHelper {
	
	private int err = 0;
	
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		if(err > 10){
			ctx.httpc_url = hookPoint.class1;
			return true;
		}

		try {
			Method method = hookPoint.this1.getClass().getMethod("getName", Wrapper.arg_c);
			Object name = method.invoke(hookPoint.this1, Wrapper.arg_o);
			// A non-String result fails this cast and counts as an error.
			ctx.httpc_url = (String) name;
		} catch (Exception e) {
			ctx.httpc_url = hookPoint.class1;
			err++;
		}
		PluginRemoteCall.process(ctx, hookPoint);
		return true;
	}

	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}


}
