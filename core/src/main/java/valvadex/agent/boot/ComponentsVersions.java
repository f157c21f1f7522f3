/*
 * Reads the Implementation-Version of each jar listed on java.class.path and sends the whole set
 * at once through DataPackSender.sendCompVer, keyed by jar file name.
 */
package valvadex.agent.boot;

import java.io.File;
import java.util.jar.JarFile;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.TextValue;

/**
 * Sends the jars on the class path with their Implementation-Version ("" when none) as a ParamPack.
 */
public class ComponentsVersions {
	public static void send() {
		ParamPack p = new ParamPack();
		String[] path = System.getProperty("java.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < path.length; i++) {
			if (!path[i].endsWith(".jar"))
				continue;
			String ver = null;
			try {
				JarFile jar = new JarFile(path[i]);
				try {
					ver = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
				} finally {
					jar.close();
				}
			} catch (Exception e) {
			}
			// A jar that cannot be opened or has no manifest still gets an entry with "". Two jars
			// with the same file name in different folders share one key, and the later one wins.
			p.param.put(new File(path[i]).getName(), new TextValue(ver == null ? "" : ver));
		}
		DataPackSender.sendCompVer(p);
	}
}
