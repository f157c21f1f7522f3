package valvadex.agent.conf.util;

/**
 * service_name_mode: "full" (0, the given name), "class" (1), "method" (2), "arg" (3, the first
 * String argument) or "index" (4, the argument at service_name_index).
 */
public class ServiceNameMode {
	public static int getMode(String mode) {
		if ("class".equals(mode))
			return 1;
		if ("method".equals(mode))
			return 2;
		if ("arg".equals(mode))
			return 3;
		if ("index".equals(mode))
			return 4;
		return 0;
	}

	public static String getFirstString(Object[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof String)
				return (String) args[i];
		}
		return "";
	}

	public static String getIndex(int idx, Object[] args) {
		return args != null && idx < args.length ? String.valueOf(args[idx]) : "";
	}
}
