/*
 * JVM entry points: premain runs at startup and agentmain runs on dynamic attach. Each keeps the
 * first Instrumentation, records how the agent started and whether class redefinition is
 * supported, then boots the agent.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

public class JavaAgent {

	public static Instrumentation instrumentation;

	// for dynamic attach
	public static void agentmain(String options, Instrumentation instrum) throws Exception {
		// Once an Instrumentation is stored, later calls to either entry point do nothing.
		if (instrum != null && instrumentation == null) {
			instrumentation = instrum;
			AgentBoot.agent_main = true;
			AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
			AgentBoot.boot(options);
		}
	}

	public static void premain(String options, Instrumentation instrum) {
		if (instrum != null && instrumentation == null) {
			instrumentation = instrum;
			AgentBoot.pre_main = true;
			AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
			// Startup boots with no options, while agentmain passes its options through.
			AgentBoot.boot(null);
		}
	}
}
