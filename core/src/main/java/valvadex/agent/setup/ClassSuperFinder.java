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
 * Walks a directory tree and prints each class in every jar whose superclass or interface name
 * contains the -super value.
 */
public class ClassSuperFinder {

	static String superName = null;

	public static void main(String[] args) throws IOException {

		ShellArg sh = new ShellArg(args);
		// Without -path the search starts in the current directory.
		String path = sh.get("-path", ".");
		// Converted to slash form because ClassSuperCV compares against internal names: java.util.List
		// becomes java/util/List.
		superName = sh.get("-super", "").replace(".", "/");
		File root = new File(path);
		process(root);

	}

	private static void usage() {
		System.out.println(
				"java -cp " + JarUtil.getJarFileName(ClassMethodFinder.class) 
				+ " " + ClassMethodFinder.class.getName()
				+ "  -path /tmp -super java.lang.Object");
		System.exit(1);		
		
	}

	private static void process(File root) throws IOException {
		File[] sub = root.listFiles();
		// Null when the path is missing, is a file or can't be read: there is nothing to search.
		if (sub == null)
			return;
		for (File f : sub) {
			if (f.isDirectory()) {
				// Directories whose names start with a dot are skipped.
				if (!f.getName().startsWith(".")) {
					process(f);
				}
			} else if (f.isFile() && f.getName().endsWith(".jar")) {
				// superName is passed as inf and stored in cv.f_inf. ClassSuperCV itself matches
				// against the static superName.
				process(f, superName);
			}
		}
	}

	private static void process(File jarfile, String inf) throws IOException {
		// Closed also when a class fails to read or parse.
		try (JarFile inFile = new JarFile(jarfile)) {
			Enumeration<JarEntry> en = inFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().endsWith(".class") && !ent.getName().endsWith("module-info.class")) {
					InputStream in = inFile.getInputStream(ent);
					byte[] classBytes = FileUtil.readAll(in);
					in.close();
					ClassSuperCV cv = new ClassSuperCV();
					cv.jar = jarfile.getAbsolutePath();
					cv.f_inf = inf;
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
				}
			}
		}
	}
}
