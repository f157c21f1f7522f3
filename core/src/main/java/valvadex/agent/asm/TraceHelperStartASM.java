package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * Calls TraceMain.traceHelperStart at the entry of the methods of hook_trace_helper_start_patterns.
 */
public class TraceHelperStartASM extends TraceHelperASM {

	public TraceHelperStartASM() {
		super(ConfHook.hook_trace_helper_start_patterns, "traceHelperStart", null);
	}
}
