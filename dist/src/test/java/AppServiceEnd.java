import valvadex.agent.trace.TraceContext;

/** The user's plugin for the AppServiceEnd point, copied into valvadex.home/plugin/ by TxTraceTest. */
public class AppServiceEnd {
	public void process(TraceContext ctx) {
		System.out.println("plugin AppServiceEnd " + ctx.service_name);
	}
}
