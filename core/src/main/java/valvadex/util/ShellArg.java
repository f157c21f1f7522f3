package valvadex.util;

/**
 * Command line options of the setup tools: "-key value [value2]" and bare "-flag" options.
 */
public class ShellArg {
	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args;
	}

	public boolean hasKey(String key) {
		return indexOf(key) >= 0;
	}

	/**
	 * The first word after the key, or null.
	 */
	public String get(String key) {
		return get(key, 1);
	}

	public String get(String key, String def) {
		String v = get(key);
		return v == null ? def : v;
	}

	/**
	 * The second word after the key, or null.
	 */
	public String get2(String key) {
		return get(key, 2);
	}

	private String get(String key, int n) {
		int x = indexOf(key);
		return x < 0 || x + n >= args.length ? null : args[x + n];
	}

	private int indexOf(String key) {
		for (int i = 0; i < args.length; i++) {
			if (key.equals(args[i]))
				return i;
		}
		return -1;
	}
}
