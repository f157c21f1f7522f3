package valvadex.agent.boot;

/**
 * The kind of application this JVM runs, set by the weaving plugins when their server starts
 * (1 Tomcat, 4 Spring Boot; 0 plain Java).
 */
public class ProcessTypeDetector {
	public static int foundType;

	public static int findType() {
		return foundType;
	}
}
