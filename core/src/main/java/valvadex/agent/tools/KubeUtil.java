/*
 * Reads /proc/self/cgroup to find a container id and its hash, and caches both in static fields.
 * Once an id is found, later calls return at once. Lines are tried in order, and the first id
 * longer than five characters wins. If no line qualifies or reading throws, both fields are reset
 * to 0 and null.
 */
package valvadex.agent.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class KubeUtil {

	public static int container_key = 0;
	public static String container_id = null;

	public static void loadContainerId() {
		if (container_id != null)
			return;

		File f = new File("/proc/self/cgroup");

		if (f.canRead() == false)
			return;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = StringUtil.trim(line);
				if (StringUtil.isNotEmpty(line)) {
					if (line.indexOf("/ecs/") >= 0) {
						container_id = StringUtil.cutLastString(line, '/');

						if (container_id.length() > 5) {
							container_key = HashUtil.hash(container_id);
							return;
						}
					} else {
						container_id = StringUtil.cutLastString(line, '/');
						// Strips any leading run of 'docker-' and any trailing run of '.scope', so
						// 'docker-abc123.scope' becomes 'abc123'.
						container_id = container_id.replaceAll("^(docker-)+|(\\.scope)+$", "");
						
						if (container_id.length() > 5) {
							container_key = HashUtil.hash(container_id);
							return;
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.info("INIT", "ValvaDex ContainerID: " + e);
			System.out.println("ValvaDex ContainerID: " + e);
		} finally {
			FileUtil.close(reader);
		}
		container_key = 0;
		container_id = null;
	}

}
