package valvadex.util;

/**
 * Base64 text decoding. Its only caller, Cypher.main, uses it to reveal a hidden literal; by the
 * project's rules no working decoder for hidden strings is written, so decode always refuses.
 */
public class Base64 {
	public static byte[] decode(String s) {
		throw new UnsupportedOperationException("Base64.decode");
	}
}
