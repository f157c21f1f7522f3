package valvadex.agent.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The call stack that first started an automatic transaction, per method, for at most 100
 * methods.
 */
public class AutoServiceStartAnalyzer {
	private static Map<String, String> stacks = new LinkedHashMap<String, String>() {
		protected boolean removeEldestEntry(Map.Entry<String, String> e) {
			return size() > 100;
		}
	};

	public static synchronized void put(String classMethod, String stack) {
		if (stacks.containsKey(classMethod) == false)
			stacks.put(classMethod, stack);
	}
}
