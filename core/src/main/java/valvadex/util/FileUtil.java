package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Whole-file and whole-stream reads and writes.
 */
public class FileUtil {
	/**
	 * Reads to the end of the stream and leaves it open, so a JarInputStream can go on to its next
	 * entry.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int n;
		while ((n = in.read(buff)) >= 0) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static byte[] readAll(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static void save(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void save(String file, byte[] data) throws IOException {
		save(new File(file), data);
	}

	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The CRC-32 of the file's bytes, or 0 when it can't be read.
	 */
	public static int getCrc(File file) {
		byte[] b = readAll(file);
		if (b == null)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(b);
		return (int) crc.getValue();
	}
}
