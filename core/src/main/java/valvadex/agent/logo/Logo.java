package valvadex.agent.logo;

import java.io.InputStream;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * The start banner: the resource named by the system property valvadex.logo (default
 * valvadex.logo, beside this class), to the agent's log, or to the console for the tools.
 */
public class Logo {
	public static void print() {
		Logger.println(text());
	}

	public static void printForUtil() {
		System.out.println(text());
	}

	private static String text() {
		InputStream in = Logo.class.getResourceAsStream(System.getProperty("valvadex.logo", "valvadex.logo"));
		try {
			return new String(FileUtil.readAll(in), "UTF-8");
		} catch (Throwable t) {
			return "ValvaDex Java Agent";
		} finally {
			FileUtil.close(in);
		}
	}
}
