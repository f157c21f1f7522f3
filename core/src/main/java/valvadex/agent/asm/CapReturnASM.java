package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * Records the return value of the methods of hook_return_patterns (TraceMain.capReturn) before
 * each return.
 */
public class CapReturnASM extends TraceHelperASM {

	public CapReturnASM() {
		super(ConfHook.hook_return_patterns, null, "capReturn");
	}
}
