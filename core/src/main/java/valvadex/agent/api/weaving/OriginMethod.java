package valvadex.agent.api.weaving;

/**
 * Placeholder in a weaving method: the weaver replaces the call with a call to the target's
 * original method and its return value.
 */
public class OriginMethod {
	public static Object call() {
		return null;
	}
}
