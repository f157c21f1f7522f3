/*
 * Manages agent jar files in the directory of the jar that holds AgentBoot: it lists them, deletes
 * them and assembles uploaded ones. An upload arrives in chunks through save, each written at its
 * offset into a "<name>.tmp" file, and done renames that file to its final name once both its
 * length and its CRC32 match. Every path that changes a file accepts only a bare
 * "valvadex.agent-*.jar" name, and delete and done refuse the name of the running jar.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

public class HomeUtil {
	public static String[] getTraceJarFiles() {
		// The TreeSet sorts the names and drops duplicates.
		TreeSet<String> out = new TreeSet<String>();
		File homeDir = new File(home);
		File[] files = homeDir.listFiles();
		for (File file : files) {
			if (file.getName().startsWith("valvadex.agent-") && file.getName().endsWith(".jar")) {
				out.add(file.getName());
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Both fields are computed once, when the class loads, from the jar containing AgentBoot.
	 */
	private static String home = JarUtil.getJarLocation(AgentBoot.class);
	private static String currentName = JarUtil.getJarFileName(AgentBoot.class);

	public static boolean delete(String tracer) {
		if (isCurrentTracer(tracer))
			throw new RuntimeException("can not delete the activated tracer");
		if (!isTracer(tracer))
			return false;
		return new File(home, tracer).delete();
	}

	private static boolean isCurrentTracer(String tracer) {
		// A null currentName makes every name count as current, so delete then throws and done
		// does nothing. Otherwise any substring of the running jar's name matches.
		return currentName == null || currentName.indexOf(tracer) >= 0;
	}

	public static void save(String file, final long pos, byte[] data) {
		if (!isTracer(file))
			return;
		File f = new File(home, file + ".tmp");
		// Offset 0 starts a fresh upload and discards any leftover temp file.
		if (pos == 0) {
			if (f.exists()) {
				f.delete();
			}
		} else // pos > 0
		{
			// A chunk may only overwrite or extend the written part. With a 1000-byte temp file,
			// pos 1000 appends, but pos 1500 would leave a gap and is dropped.
			if (f.length() < pos) {
				// can not save. received afterward part.
				return;
			}
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			raf.seek(pos);
			raf.write(data);
		} catch (Exception e) {
		} finally {
			FileUtil.close(raf);
		}
	}

	public static void done(String file, final long size, int crc32) {
		if (isCurrentTracer(file) || !isTracer(file))
			return;
		File f = new File(home, file + ".tmp");
		if (f.length() != size)
			return;

		int fcrc = FileUtil.getCrc(f);
		// A zero checksum from FileUtil.getCrc is rejected even if the sender also sent zero.
		if (fcrc == 0 || fcrc != crc32)
			return;

		// The rename runs only after both the size check and the checksum check pass.
		f.renameTo(new File(home, file));
	}

	/**
	 * Only a bare "valvadex.agent-*.jar" name with no path separator counts, so the file stays in
	 * the home directory.
	 */
	private static boolean isTracer(String file) {
		return file != null && file.startsWith("valvadex.agent-") && file.endsWith(".jar")
				&& file.indexOf('/') < 0 && file.indexOf('\\') < 0
				&& file.indexOf(File.separatorChar) < 0;
	}

}
