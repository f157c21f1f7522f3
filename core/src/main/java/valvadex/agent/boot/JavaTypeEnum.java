package valvadex.agent.boot;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the process types that ProcessTypeDetector reports.
 */
public class JavaTypeEnum {
	public static final Map<Integer, String> values = new HashMap<Integer, String>();
	static {
		values.put(0, "java");
		values.put(1, "tomcat");
		values.put(4, "springboot");
	}
}
