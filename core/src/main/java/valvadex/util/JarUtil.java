package valvadex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Finds the jar a class was loaded from and packs class bytes into a temporary jar.
 */
public class JarUtil {
	/**
	 * The absolute path of the jar that holds the class, or null when it wasn't loaded from a
	 * jar. Works for classes on the boot class path too.
	 */
	public static String getJarFileName(Class<?> c) {
		URL url = c.getResource("/" + c.getName().replace('.', '/') + ".class");
		if (url == null || !"jar".equals(url.getProtocol()))
			return null;
		String path = url.getPath();
		int x = path.indexOf("!/");
		if (!path.startsWith("file:") || x < 0)
			return null;
		try {
			return new File(URLDecoder.decode(path.substring(5, x), "UTF-8")).getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getThisJarName(Class<?> c) {
		return getJarFileName(c);
	}

	/**
	 * The folder of the class's jar, or null.
	 */
	public static String getJarLocation(Class<?> c) {
		String jar = getJarFileName(c);
		return jar == null ? null : new File(jar).getParent();
	}

	/**
	 * Writes the classes (keyed by internal name, e.g. "a/b/C") into a new temporary jar that is
	 * deleted on exit.
	 */
	public static File createJarFile(String prefix, Map<String, byte[]> classes) throws IOException {
		File file = File.createTempFile(prefix, ".jar");
		file.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		try {
			for (Map.Entry<String, byte[]> e : classes.entrySet()) {
				out.putNextEntry(new JarEntry(e.getKey() + ".class"));
				out.write(e.getValue());
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		return file;
	}
}
