package valvadex.agent.asm.weaving;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;

/**
 * The methods of weaving classes marked with @Tracing, per slash class name: profiled methods,
 * HTTP transactions and service transactions.
 */
public class WeavingHookSet {
	public static Map<String, HookingSet> profile = new HashMap<String, HookingSet>();
	public static Map<String, HookingSet> httpTx = new HashMap<String, HookingSet>();
	public static Map<String, HookingSet> serviceTx = new HashMap<String, HookingSet>();

	public static void addProfile(String className, String methodName, String desc) {
		AsmUtil.add(profile, className, methodName + desc);
	}

	public static void addHttpTx(String className, String methodName, String desc) {
		AsmUtil.add(httpTx, className, methodName + desc);
	}

	public static void addServiceTx(String className, String methodName, String desc) {
		AsmUtil.add(serviceTx, className, methodName + desc);
	}
}
