/*
 * Searches every class in a jar, and in jars nested inside it, and prints the classes that match a
 * mode and a search text given on the command line. main reads the options into static flags and
 * calls process. process walks the entries, extracts nested jars to temporary files and recurses
 * into them, and hands each class body to the handler for the mode. Matching is by substring on
 * dot-form names, so a search for List also hits ArrayList. The caller mode passes the search text
 * and indentation to ClassCV and ClassMV through static stacks that are pushed and popped around
 * each class.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

public class ClassFinder {

	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {

		ShellArg sh = new ShellArg(args);
		String jarfile = sh.get("-jar");
		if (jarfile == null) {
			// usage ends the process with exit code 1, so the lines below only run with an
			// existing jar.
			usage();
		}
		if (new File(jarfile).exists() == false) {
			usage();
		}
		show_dir = sh.hasKey("-show:dir");
		show_file = sh.hasKey("-show:file");
		debug = sh.hasKey("-debug");

		// The mode and the search text both come from the -m option, in the order usage shows, for
		// example -m caller java.io.File.
		String mode = sh.get("-m");

		String classMethod = sh.get2("-m");
		if (mode == null || classMethod == null) {
			usage();
		}

		process(new File(jarfile), mode, classMethod, "    ");

	}

	private static void process(File jarfile, String mode, String classMethod,
			String space) throws IOException {

		JarFile inFile = new JarFile(jarfile);

		Enumeration<JarEntry> en = inFile.entries();
		while (en.hasMoreElements()) {
			JarEntry ent = en.nextElement();

			// Entries that are not class files are never parsed, and neither is module-info.class.
			// A nested .jar is searched recursively, and anything else is only listed when a show
			// flag asks for it.
			if (ent.getName().endsWith(".class") == false || ent.getName().endsWith("module-info.class")) {
				if (ent.getName().endsWith(".jar")) {
					InputStream in = inFile.getInputStream(ent);
					byte[] classBytes = FileUtil.readAll(in);
					in.close();
					// The temp file name is built from the entry path, so lib/a.jar gets the
					// prefix lib.a.jar. The file is deleted once the recursive search returns, and
					// each nesting level indents the output by one more tab.
					File f = File.createTempFile(
							ent.getName().replace('/', '.'), "jar");

					FileUtil.save(f, classBytes);

					System.out.println(space
							+ AnsiPrint.green("searching " + ent.getName()));
					process(f, mode, classMethod, space + "\t");
					f.delete();

					continue;
				} else {

					if (show_dir && ent.getName().endsWith("/"))
						System.out.println(ent.getName());
					if (show_file && ent.getName().endsWith("/") == false)
						System.out.println(ent.getName());

				}
				continue;
			}

			if (debug) {
				System.out.println(space + c(ent.getName()));
			}

			InputStream in = inFile.getInputStream(ent);
			byte[] classBytes = FileUtil.readAll(in);
			in.close();

			// An entry with no bytes is reported and skipped before any parsing.
			if (classBytes == null || classBytes.length == 0) {
				System.err.println(ent.getName() + " has no body");
				continue;
			}

			if ("caller".equals(mode) || "caller:class".equals(mode)) {

				f_caller(mode, classBytes, classMethod, space);
			} else if ("interface".equals(mode)) {

				f_interface(classBytes, classMethod, space);
			} else if ("super".equals(mode)) {
				f_super(classBytes, classMethod, space);

			} else if ("print:init".equals(mode)) {
				f_init(classBytes, classMethod, space);
			} else if ("print".equals(mode)) {
				f_print(classBytes, classMethod, space);
			} else {
				// An unknown mode exits at the first class reached.
				usage();
			}
		}
		inFile.close();

	}

	private static void usage() {
		System.out.println("java -cp " + JarUtil.getJarFileName(ClassFinder.class) + " "
				+ ClassFinder.class.getName()
				+ "  -jar [jarfile] -m [mode] [class/method]" );
		System.out.println("             mode : caller, caller:class, interface, super, print:init, print");
		System.exit(1);		
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}

	private static void f_super(final byte[] classBytes, final String class1,
			final String space) {

		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				super.visit(version, access, name, signature, superName,
						interfaces);

				if (debug) {
					System.out.println(space + "\tdebug " + name
							+ " extends " + superName);
				}

				name = c(name);
				// A class with no superclass gets an empty string instead of null, so c() is never
				// given null.
				superName = superName == null ? "" : c(superName);

				if (superName.indexOf(class1) >= 0) {
					String pre = AsmUtil.getClassAccessString(access);
					System.out.println(space + pre + AnsiPrint.yellow(name)
							+ " extends " + superName);
				}

			}
		}, 0);
	}

	private static void f_interface(final byte[] classBytes,
			final String interface1, final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				super.visit(version, access, name, signature, superName,
						interfaces);
				name = c(name);
				// Interfaces are converted in place before the check, so the printed list also
				// shows dot form. The break prints a class once even if several of its interfaces
				// match.
				for (int i = 0; i < interfaces.length; i++) {
					interfaces[i] = c(interfaces[i]);
				}
				if (debug) {
					System.out.println(space + "\tdebug " + name
							+ " implements "
							+ AsmUtil.infToString(interfaces));
				}

				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i].indexOf(interface1) >= 0) {
						String pre = AsmUtil.getClassAccessString(access);
						System.out.println(space + pre
								+ AnsiPrint.green(name) + " implements "
								+ AsmUtil.infToString(interfaces));
						break;
					}
				}

			}
		}, 0);
	}

	private static void f_caller(String mode, byte[] classBytes, String classMethod, String space) {
		// ClassCV and ClassMV read these statics rather than constructor arguments. Each push here
		// is popped after the class is visited, which keeps the stacks balanced for the next
		// class.
		ClassCV.classOnly = "caller:class".equals(mode);
		// The version is found in a separate header pass so that ClassCV.classDesc holds this
		// class's version before ClassCV is built.
		ClassCV.classDesc.version = findClassVersion(classBytes);
		ClassCV.caller.push(classMethod);
		ClassCV.spacing.push(space);
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassCV(), ClassReader.EXPAND_FRAMES);
		ClassCV.caller.pop();
		ClassCV.spacing.pop();
	}

	private static void f_method(String mode, byte[] classBytes, String classMethod, String space) {
		ClassMethodCV.classOnly = "caller:class".equals(mode);
		ClassMethodCV.classDesc.version = findClassVersion(classBytes);
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassMethodCV(), ClassReader.EXPAND_FRAMES);
	}

	private static void f_init(final byte[] classBytes, final String class1,
			final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				name = c(name);
				// The first pass reads only the class header. When the dot-form name contains the
				// search text, the same bytes are parsed a second time by ClassInitCV.
				if (name.indexOf(class1) >= 0) {
					ClassCV.classDesc.version = version;
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(new ClassInitCV(), ClassReader.EXPAND_FRAMES);
				}

			}
		}, 0);
	}

	private static void f_print(final byte[] classBytes, final String class1,
			final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				name = c(name);
				if (name.indexOf(class1) >= 0) {
					// ClassPrintCV builds its ClassWriter from ClassCV.classDesc in its
					// constructor, so the version must be stored before the ClassPrintCV on the
					// next lines is created.
					ClassCV.classDesc.version = version;
					ClassReader cr = new ClassReader(classBytes);
					cr.accept(new ClassPrintCV(), ClassReader.EXPAND_FRAMES);
				}

			}
		}, 0);
	}

	/**
	 * Gets the class file version by accepting a visitor that keeps only the version argument
	 * passed to visit.
	 */
	private static int findClassVersion(byte[] classBytes) {
		final ClassDesc classDesc = new ClassDesc();
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				super.visit(version, access, name, signature, superName,
						interfaces);
				classDesc.version = version;
			}

		}, 0);
		return classDesc.version;
	}
}
