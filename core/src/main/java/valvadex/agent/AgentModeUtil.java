/*
 * Reads the Agent-Mode attribute from the manifest of the jar that holds this class, and caches it
 * in a static field after the first call. When the class is not loaded from a jar, or on any
 * error, the mode is the empty string.
 */
package valvadex.agent;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AgentModeUtil {

	static private String agent_mode = null;

	static public String getMode() {
		if (agent_mode != null) {
			return agent_mode;
		}
		try {

			String className = AgentModeUtil.class.getSimpleName() + ".class";
			String classPath = AgentModeUtil.class.getResource(className).toString();
			if (!classPath.startsWith("jar")) {
				agent_mode = "";
				return agent_mode;
			}

			// For a URL like jar:file:/a.jar!/valvadex/agent/AgentModeUtil.class, this keeps
			// everything up to and including '!' and appends the manifest entry.
			String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";

			InputStream in = new URL(manifestPath).openStream();
			Manifest manifest = new Manifest(in);
			in.close();
			Attributes attributes = manifest.getMainAttributes();
			String m = attributes.getValue("Agent-Mode");
			agent_mode = (m == null) ? "" : m;
		} catch (Throwable ex) {
			agent_mode = "";
		}
		return agent_mode;
	}

	/**
	 * The mode is compared without regard to case.
	 */
	static public boolean isBsmMode() {
		return "bsm".equalsIgnoreCase(getMode());
	}
}
