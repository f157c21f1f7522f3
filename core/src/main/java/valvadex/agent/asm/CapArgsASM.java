package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * Records the arguments of the methods of hook_args_patterns (TraceMain.capArgs) at their entry.
 */
public class CapArgsASM extends TraceHelperASM {

	public CapArgsASM() {
		super(ConfHook.hook_args_patterns, "capArgs", null);
	}
}
