package valvadex.agent.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;

/**
 * Loads an extension module's class from its jar, a resource /ext/<name>.jar of the agent jar,
 * through a child class loader of the application's loader: one child per loader and jar. The
 * jar is copied once to a temporary file. A class that can't be loaded gives null, logged once
 * per jar.
 */
public class ExtLoader {
	private static Map<String, File> jars = new HashMap<String, File>();
	private static Map<ClassLoader, Map<String, ClassLoader>> loaders =
			new WeakHashMap<ClassLoader, Map<String, ClassLoader>>();
	private static Map<String, ClassLoader> bootLoaders = new HashMap<String, ClassLoader>();
	private static Map<String, Boolean> failed = new HashMap<String, Boolean>();

	public static synchronized Object create(String jar, String className, ClassLoader parent) {
		try {
			return load(jar, className, parent).newInstance();
		} catch (Throwable t) {
			if (failed.put(jar, Boolean.TRUE) == null)
				Logger.println("A185", 10, "extension " + jar + " not loaded: " + className, t);
		}
		return null;
	}

	public static synchronized Class load(String jar, String className, ClassLoader parent) throws Exception {
		Map<String, ClassLoader> map = parent == null ? bootLoaders : loaders.get(parent);
		if (map == null) {
			map = new HashMap<String, ClassLoader>();
			loaders.put(parent, map);
		}
		ClassLoader loader = map.get(jar);
		if (loader == null) {
			loader = new URLClassLoader(new URL[] { file(jar).toURI().toURL() }, parent);
			map.put(jar, loader);
		}
		return Class.forName(className, true, loader);
	}

	private static File file(String jar) throws Exception {
		File f = jars.get(jar);
		if (f != null)
			return f;
		InputStream in = JavaAgent.class.getResourceAsStream("/ext/" + jar + ".jar");
		if (in == null)
			throw new IllegalStateException("no /ext/" + jar + ".jar in the agent jar");
		f = File.createTempFile(jar + "-", ".jar");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			out.close();
			in.close();
		}
		jars.put(jar, f);
		return f;
	}

	/**
	 * Calls the public no-argument methods one after the other, each on the result of the one
	 * before; null when one is missing or fails.
	 */
	public static Object call(Object o, String... methods) {
		try {
			for (int i = 0; i < methods.length && o != null; i++) {
				Method m = o.getClass().getMethod(methods[i]);
				m.setAccessible(true);
				o = m.invoke(o);
			}
			return o;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Calls the public method name with two String arguments; false when it is missing or fails.
	 */
	public static boolean call2(Object o, String name, String a, String b) {
		try {
			Method m = o.getClass().getMethod(name, String.class, String.class);
			m.setAccessible(true);
			m.invoke(o, a, b);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
