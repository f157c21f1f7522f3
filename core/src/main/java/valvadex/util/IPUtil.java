package valvadex.util;

/**
 * IPv4 addresses as text, 4 bytes and a big-endian int.
 */
public class IPUtil {
	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	/**
	 * The 4 bytes of a dotted IPv4 address; anything else (IPv6, a name, null) gives 0.0.0.0.
	 */
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		String[] s = StringUtil.split(ip, '.');
		if (s.length != 4)
			return b;
		try {
			for (int i = 0; i < 4; i++) {
				int v = Integer.parseInt(s[i]);
				if (v < 0 || v > 255)
					return new byte[4];
				b[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return b;
	}

	public static int toInt(String ip) {
		byte[] b = toBytes(ip);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
}
