/*
 * Holds the agent version as one shared string constant.
 */
package valvadex.agent.asm.weaving;

public class WConf {

	public static final String AgentVersion = "2.0";
}
