/*
 * Starts the attach tool in one of three ways. If a readable tools.jar sits beside java.home, it
 * loads InternalMain and the attach API from tools.jar and this jar in a fresh class loader and
 * calls its main reflectively. If tools.jar is absent but the attach classes are already visible,
 * it calls InternalMain directly. Otherwise it prints how to fix the setup.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.util.JarUtil;

/**
 * Loads tools.jar and this jar in an isolated class loader and runs InternalMain.
 */
public class AttachAgent {

	public static void main(String[] args) throws Throwable {

		// no valvadex enable
		System.setProperty("valvadex.disabled", "true");

		String java_home = System.getProperty("java.home");

		File tools = new File(java_home, "../lib/tools.jar");

		// Java 9+ has no tools.jar: the running JDK holds the attach API (module jdk.attach).
		if (tools.canRead() == false
				&& ClassLoader.getSystemResource("com/sun/tools/attach/VirtualMachine.class") != null) {
			InternalMain.main(args);
			return;
		}
		if (tools.canRead() == false) {
			printError(tools.getAbsolutePath());
			return;
		}

		File thisJar = new File(JarUtil.getThisJarName(AttachAgent.class));

		// A null parent leaves only the bootstrap loader above this one, so InternalMain and its
		// dependencies resolve from tools.jar and this jar rather than from the launching class
		// path.
		URLClassLoader myloader = new URLClassLoader(getURLs(tools, thisJar), null);

		Class c = Class.forName(InternalMain.class.getName(), true, myloader);

		Class[] argc = { String[].class };

		Object[] argo = { args };

		Method method = c.getDeclaredMethod("main", argc);

		try {
			method.invoke(null, argo);
		} catch (InvocationTargetException e) {
			// Rethrows the exception that main itself threw, not the reflection wrapper around it.
			throw e.getTargetException();
		}

	}

	private static void printError(String tools) {

		System.err.println("Can't read  " + tools);
		System.err.println("Please use a JDK's java executable not a JRE ");
	}

	protected static URL[] getURLs(File tools, File setup)
			throws IOException {
		URL[] urls = new URL[2];
		urls[0] = tools.toURI().toURL();
		urls[1] = setup.toURI().toURL();
		return urls;
	}

}
