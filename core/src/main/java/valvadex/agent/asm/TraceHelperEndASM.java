package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * Calls TraceMain.traceHelperEnd with the return value before each return of the methods of
 * hook_trace_helper_end_patterns.
 */
public class TraceHelperEndASM extends TraceHelperASM {

	public TraceHelperEndASM() {
		super(ConfHook.hook_trace_helper_end_patterns, null, "traceHelperEnd");
	}
}
