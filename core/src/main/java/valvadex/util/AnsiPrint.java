package valvadex.util;

/**
 * Wraps console and log text in ANSI colour codes.
 */
public class AnsiPrint {
	private static final String RESET = "\u001B[0m";

	public static String red(String s) {
		return "\u001B[31m" + s + RESET;
	}

	public static String green(String s) {
		return "\u001B[32m" + s + RESET;
	}

	public static String yellow(String s) {
		return "\u001B[33m" + s + RESET;
	}

	public static String cyan(String s) {
		return "\u001B[36m" + s + RESET;
	}
}
