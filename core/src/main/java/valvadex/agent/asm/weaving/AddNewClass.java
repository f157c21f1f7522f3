/*
 * Defines extra classes at runtime in one of two ways: by appending a jar built from the
 * name-to-bytes map to the bootstrap loader's search path, or by calling ClassLoader.defineClass
 * reflectively on a chosen loader. Loading into a loader makes repeated passes over the
 * still-undefined classes, so the order of the map does not matter.
 */
package valvadex.agent.asm.weaving;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.util.JarUtil;

public class AddNewClass {
	/**
	 * Opened with setAccessible once, at class initialization; if the lookup fails, initialization
	 * of this class fails.
	 */
	static final Method defineClassMethod;
	static {
		try {
			defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
					ProtectionDomain.class);
			defineClassMethod.setAccessible(true);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void addToSystemClassLoader(Instrumentation inst, Map<String, byte[]> classBytesMap) throws IOException {
		inst.appendToBootstrapClassLoaderSearch(new JarFile(JarUtil.createJarFile("bootclass", classBytesMap)));
	}

	public static void addToClassLoader(ClassLoader classloader, Map<String, byte[]> classBytesMap) throws IOException {
		synchronized (classloader) {
			addClasses(classloader, classBytesMap);
		}
	}

	private static void addClasses(ClassLoader classloader, Map<String, byte[]> classBytesMap) throws IOException {
		ProtectionDomain protectionDomain = AddNewClass.class.getProtectionDomain();

		boolean continueLoading = true;
		Map<String, byte[]> loadedClasses = new HashMap<String, byte[]>();
		Set<String> failToLoad = new HashSet(classBytesMap.keySet());
		while (continueLoading && failToLoad.size() > 0) {
			continueLoading = false;
			for (String classname : failToLoad) {
				byte[] classBytes = classBytesMap.get(classname);
				if (null != classBytes) {
					try {
						// Map keys use slashes, but defineClass expects dotted names.
						defineClassMethod.invoke(classloader, classname.replace('/', '.'), classBytes, Integer.valueOf(0),
								Integer.valueOf(classBytes.length), protectionDomain);
						Logger.println("Weaving", "additional load class: " + classname + "  by " + getName(classloader));
						continueLoading = true;
						loadedClasses.put(classname, classBytes);
					} catch (Exception e) {
						Logger.println("Weaving", "additional load fail: " + classname + "  by " + getName(classloader) + " " + e);

						// A class whose superclass is not yet defined fails with a LinkageError
						// and stays in the set for the next pass. For example, with B extending A
						// and B tried first, pass one defines A and pass two defines B. A
						// duplicate definition counts as loaded, and any other failure aborts with
						// IOException.
						if ((e.getCause() instanceof LinkageError)) {
							String errorMessage = e.getCause().getMessage();
							if ((errorMessage != null) && (errorMessage.contains("duplicate class definition"))) {
								continueLoading = true;
								loadedClasses.put(classname, classBytes);
							}
						} else {
							throw new IOException(e);
						}
					}
				}
			}
			// Removal waits until the pass ends because changing the set while iterating it would
			// throw ConcurrentModificationException.
			failToLoad.removeAll(loadedClasses.keySet());
		}

		if (failToLoad.size() > 0)
			Logger.println("Weaving", "fail to load " + failToLoad + " loader=" + getName(classloader));
	}

	/**
	 * A null loader means the bootstrap loader; the identity hash tells apart loaders of the same
	 * class.
	 */
	private static String getName(ClassLoader loader) {
		if (loader == null)
			return "BootClassLoader";
		return loader.getClass().getName() + "(" + System.identityHashCode(loader) + ")";
	}
}
