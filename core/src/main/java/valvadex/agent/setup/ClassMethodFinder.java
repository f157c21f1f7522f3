package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

/**
 * Walks a directory tree and runs ClassMethodCV over every class in each jar found, with the method
 * name in f_method.
 */
public class ClassMethodFinder {

	static String methodName = "flush";

	public static void main(String[] args) throws IOException {

		ShellArg sh = new ShellArg(args);
		// Defaulting to "" sends a missing -method to usage(), which exits.
		methodName = sh.get("-method", "");
		String path = sh.get("-path");
		if (methodName.equals("")) {
			usage();
			return;
		}
		File root = new File(path);
		process(root);

	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getJarFileName(ClassMethodFinder.class) + " "
				+ ClassMethodFinder.class.getName() + "  -path /tmp -method find");
		System.exit(1);
	}

	private static void process(File root) throws IOException {
		File[] sub = root.listFiles();
		// Null when the path is missing, is a file or can't be read: there is nothing to search.
		if (sub == null)
			return;
		for (File f : sub) {
			if (f.isDirectory()) {
				// Directories whose names start with a dot, such as .git, are not searched.
				if (!f.getName().startsWith(".")) {
					process(f);
				}
			} else if (f.isFile() && f.getName().endsWith(".jar")) {
				process(f, methodName);
			}
		}
	}

	private static void process(File jarfile, String methodName) throws IOException {
		// Closed also when a class fails to read or parse.
		try (JarFile inFile = new JarFile(jarfile)) {
			Enumeration<JarEntry> en = inFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().endsWith(".class")) {
					InputStream in = inFile.getInputStream(ent);
					byte[] classBytes = FileUtil.readAll(in);
					in.close();
					// A new visitor is made per class. jar and f_method are set before accept because
					// the visit callbacks run inside accept.
					ClassMethodCV cv = new ClassMethodCV();
					cv.jar = jarfile.getAbsolutePath();
					cv.f_method = methodName;
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
				}
			}
		}
	}
}
