package valvadex.agent.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * The user's plugin for one point: the class file <valvadex.home>/plugin/<name>.class (default
 * package) with a public method process taking the point's arguments, static or on an instance
 * made with its no-argument constructor. The file is checked again every plugin_reload_interval
 * ms and loaded anew when it changed; without it the point does nothing.
 */
class PluginLoader {
	private static Configure conf = Configure.getInstance();

	private final String name;
	private volatile Object target;
	private volatile Method[] methods = new Method[0];
	private long lastCheck;
	private long lastModified;

	PluginLoader(String name) {
		this.name = name;
	}

	Object invoke(Object... args) {
		long now = System.currentTimeMillis();
		if (now - lastCheck >= conf.plugin_reload_interval)
			reload(now);
		Method[] m = methods;
		for (int i = 0; i < m.length; i++) {
			if (m[i].getParameterTypes().length == args.length) {
				try {
					return m[i].invoke(Modifier.isStatic(m[i].getModifiers()) ? null : target, args);
				} catch (Throwable t) {
					Logger.println("A190", 10, "plugin " + name + " failed", t);
				}
			}
		}
		return null;
	}

	private synchronized void reload(long now) {
		if (now - lastCheck < conf.plugin_reload_interval)
			return;
		lastCheck = now;
		File dir = new File(Configure.getHomeDir(), "plugin");
		File file = new File(dir, name + ".class");
		long modified = file.lastModified();
		if (modified == lastModified)
			return;
		lastModified = modified;
		target = null;
		methods = new Method[0];
		if (modified == 0)
			return;
		try {
			ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() },
					PluginLoader.class.getClassLoader());
			Class<?> c = Class.forName(name, true, loader);
			ArrayList<Method> list = new ArrayList<Method>();
			for (Method m : c.getMethods()) {
				if (m.getName().equals("process")) {
					if (target == null && Modifier.isStatic(m.getModifiers()) == false)
						target = c.newInstance();
					list.add(m);
				}
			}
			methods = list.toArray(new Method[list.size()]);
			Logger.println("A191", "plugin loaded: " + file);
		} catch (Throwable t) {
			Logger.println("A192", 10, "plugin " + file + " not loaded", t);
		}
	}
}
