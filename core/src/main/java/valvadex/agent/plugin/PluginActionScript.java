package valvadex.agent.plugin;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * Runs the user's action script for an alert: the executable file
 * <valvadex.home>/plugin/<action>, given the alert's value as its one argument. Its output is
 * appended to plugin/<action>.log and it is not waited for; without the file nothing runs.
 */
public class PluginActionScript {
	public static void process(String action, String value) {
		File file = new File(new File(Configure.getHomeDir(), "plugin"), action);
		if (file.isFile() == false)
			return;
		try {
			ProcessBuilder pb = new ProcessBuilder(file.getAbsolutePath(), String.valueOf(value));
			pb.redirectErrorStream(true);
			File log = new File(file.getParentFile(), action + ".log");
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
			pb.start();
		} catch (Throwable t) {
			Logger.println("A193", 10, "action " + file + " failed", t);
		}
	}
}
