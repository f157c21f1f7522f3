/*
 * Copies the agent jar entry by entry into a new file next to it. It drops Maven metadata, weaving
 * entries not named by -weaving, and non-jar lib1 entries not matching -lib1, which defaults to a
 * name for the running OS. The first unused name among from.1, from.2 and so on is chosen, so an
 * earlier output is never overwritten. Dropped entries are printed in red, and the copied
 * directories, classes and other files are counted at the end.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.agent.logo.Logo;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

/**
 * Builds a reduced-size copy of the agent jar.
 */
public class Compact {

	public static boolean debug = false;

	public static void main(String[] args) throws Exception {
		Logo.printForUtil();

		ShellArg sh = new ShellArg(args);

		String from = sh.get("-from");
		if (from == null) {
			from = JarUtil.getJarFileName(Compact.class);
		}

		int n = 1;
		// For example, with agent.jar the output is agent.jar.1 if that file is absent, else
		// agent.jar.2, and so on.
		String to = from + "." + (n++);
		while (new File(to).exists()) {
			to = from + "." + (n++);
		}

		String weaving = sh.get("-weaving");
		String[] words = StringUtil.tokenizer(weaving, ", ");

		String lib1 = sh.get("-lib1", getLib1Name());
		String[] libw = StringUtil.tokenizer(lib1, ", ");

		if (StringUtil.isEmpty(to) || (new File(from).exists() == false)) {
			usage();
		}

		File fromFile = new File(from);
		File toFile = new File(to);

		process(fromFile, toFile, words, libw);
		System.out.println();
		System.out.println("saved file: " + to);
		System.out.println();

	}

	private static void process(File from, File to, String[] weavingWords, String[] libWords) throws IOException {

		JarFile jf = new JarFile(from);

		int classNum = 0;
		int others = 0;
		int dirs = 0;

		JarOutputStream os = new JarOutputStream(new FileOutputStream(to));
		Enumeration<JarEntry> en = jf.entries();
		while (en.hasMoreElements()) {
			JarEntry e = en.nextElement();
			String name = e.getName();
			// Entries whose path contains /maven/ are dropped silently and not counted.
			if (name.contains("/maven/")) {
				continue;
			} else if (skip(name, "weaving", weavingWords)) {
				System.out.println(AnsiPrint.red("\tdrop " + name));
				continue;
			} else if (skip(name, "lib1", libWords) && name.endsWith(".jar") == false) {
				System.out.println(AnsiPrint.red("\tdrop " + name));
				continue;
			}

			if (e.getName().endsWith("/")) {
				dirs++;
			} else if (e.getName().endsWith(".class")) {
				classNum++;
			} else {
				others++;
				System.out.println("\t" + e.getName());
			}

			// The source entry is reused, so its name and metadata carry over; its compressed size
			// is left for the output to set, as the body is compressed anew. Each body is read
			// fully into memory.
			e.setCompressedSize(-1);
			os.putNextEntry(e);
			InputStream is = jf.getInputStream(e);
			byte[] b = FileUtil.readAll(is);
			os.write(b);
			is.close();
			os.closeEntry();
		}
		os.close();
		jf.close();
		System.out.println();
		System.out.println(AnsiPrint.yellow("\tcopy dirs #" + dirs));
		System.out.println(AnsiPrint.yellow("\tcopy classes #" + classNum));
		System.out.println(AnsiPrint.yellow("\tcopy others #" + others));

	}

	/**
	 * Returns true, meaning drop, only for a non-directory entry under the prefix whose name
	 * contains none of the words. With null or no words, every such entry is dropped. For example,
	 * with the word linux, lib1/linux/a.so is kept and lib1/osx/a.dylib is dropped.
	 */
	private static boolean skip(String name, String prefix, String[] words) {
		if (name.endsWith("/")) {
			return false;
		}
		if (name.startsWith(prefix)) {
			if (words != null && words.length != 0) {
				for (String w : words) {
					if (name.contains(w)) {
						return false;
					}
				}
				return true;
			}
			return true;
		} else {
			return false;
		}
	}

	private static void usage() {
		System.out.println("Usage: java -cp " + JarUtil.getJarFileName(Compact.class) + "  \\ \n\t "
				+ Compact.class.getName() + "  [-from orginAgentJar]  -to newAgentJar");
		System.out.println();
		System.exit(1);
	}

	public static String c(String name) {
		return name.replace('/', '.');
	}

	private static String getLib1Name() {
		if (SystemUtil.IS_AIX)
			return "aix";
		if (SystemUtil.IS_HP_UX)
			return "hpux";
		if (SystemUtil.IS_LINUX)
			return "linux";
		if (SystemUtil.IS_MAC)
			return "osx";
		if (SystemUtil.IS_SUNOS)
			return "solaris";

		// Any other OS falls back to its os.name value as the lib1 word.
		return System.getProperty("os.name");
	}

}
