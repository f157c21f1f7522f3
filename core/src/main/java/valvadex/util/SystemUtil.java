package valvadex.util;

/**
 * Flags for the running operating system and Java version.
 */
public class SystemUtil {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	private static final String JAVA = System.getProperty("java.version", "");

	public static final boolean IS_WINDOWS = OS.startsWith("windows");
	public static final boolean IS_LINUX = OS.startsWith("linux");
	public static final boolean IS_MAC = OS.startsWith("mac");
	public static final boolean IS_AIX = OS.startsWith("aix");
	public static final boolean IS_HP_UX = OS.startsWith("hp-ux");
	public static final boolean IS_SUNOS = OS.startsWith("sunos") || OS.startsWith("solaris");

	public static final boolean IS_JAVA_1_5 = JAVA.startsWith("1.5");
	public static final boolean IS_JAVA_1_6 = JAVA.startsWith("1.6");
	public static final boolean IS_JAVA_1_7 = JAVA.startsWith("1.7");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").indexOf("IBM") >= 0;

	/**
	 * The newest class file major version this JVM runs, e.g. 52 for Java 8.
	 */
	public static final int majorVersion = (int) Float.parseFloat(System.getProperty("java.class.version", "0"));

	public static boolean IS_JAVA_OVER9() {
		return majorVersion >= 53;
	}

	/**
	 * The Java version that writes a class file major version, e.g. 52 gives "1.8" and 55 gives "11".
	 */
	public static String getJavaVersion(int major) {
		return major >= 53 ? Integer.toString(major - 44) : "1." + (major - 44);
	}
}
