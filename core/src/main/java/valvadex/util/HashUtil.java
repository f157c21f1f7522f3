package valvadex.util;

import java.nio.charset.Charset;

/**
 * The agent's text hash: FNV-1a over the UTF-8 bytes, 32 bits for ids and 64 bits for keys.
 */
public class HashUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static int hash(String s) {
		byte[] b = s.getBytes(UTF8);
		int h = 0x811c9dc5;
		for (int i = 0; i < b.length; i++) {
			h = (h ^ (b[i] & 0xff)) * 0x01000193;
		}
		return h;
	}

	public static long hash64(String s) {
		byte[] b = s.getBytes(UTF8);
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < b.length; i++) {
			h = (h ^ (b[i] & 0xff)) * 0x100000001b3L;
		}
		return h;
	}
}
