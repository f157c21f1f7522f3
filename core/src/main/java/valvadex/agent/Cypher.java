/*
 * AES/ECB encryption without padding, plus an XOR mask. The block and key size come from
 * cypher_level / 8, and a size of 0 turns every method into a pass-through. The key bytes are cut
 * or zero-filled to the block size. dummy is an instance whose hide, decrypt and encrypt return
 * their input unchanged.
 */
package valvadex.agent;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import valvadex.io.DataOutputX;
import valvadex.util.Base64;

public class Cypher {

	private Cipher enc;
	private Cipher dec;
	private byte[] xor_key;
	private final int BLOCK;
	private Configure conf = Configure.getInstance();

	private Cypher() {
		// For example, cypher_level 128 gives 16-byte blocks and a 16-byte AES key, while 0
		// disables encryption.
		BLOCK = conf.cypher_level / 8;
	}

	public Cypher(byte[] cypher_key, int xor_key) {
		this();
		try {

			if (BLOCK == 0)
				return;
			// For example, the key "abc" with BLOCK 16 becomes those 3 bytes followed by 13 zero
			// bytes.
			cypher_key = padding(cypher_key);
			SecretKey secretKey = new SecretKeySpec(cypher_key, "AES");

			enc = Cipher.getInstance("AES/ECB/NoPadding"); // NoPadding
			enc.init(Cipher.ENCRYPT_MODE, secretKey);

			dec = Cipher.getInstance("AES/ECB/NoPadding");
			dec.init(Cipher.DECRYPT_MODE, secretKey);

			// The XOR mask is the byte form of the int key, cycled by hide.
			this.xor_key = DataOutputX.toBytes(xor_key);
		} catch (Exception e) {
			Logger.println("A139", 10, "cypher_level " + conf.cypher_level, e);
		}
	}

	/**
	 * With no padding, len must be a whole number of blocks; otherwise doFinal throws and the
	 * result is null.
	 */
	public byte[] decrypt(byte[] data, int offset, int len) {
		try {
			if (BLOCK == 0)
				return data;
			return dec.doFinal(data, offset, len);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] encrypt(byte[] data) {
		if (BLOCK == 0)
			return data;
		int len = data.length;
		// A length of 20 with BLOCK 16 is zero-filled to 32 bytes before encryption, while an
		// exact multiple is encrypted as is.
		int remainder = len % BLOCK;
		byte[] outb = null;
		if (remainder == 0) {
			outb = data;
		} else {
			outb = new byte[(len / BLOCK + 1) * BLOCK];
			DataOutputX.set(outb, 0, data);
		}
		try {
			return enc.doFinal(outb);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike encrypt, this does not pad, so the length must already be a whole number of blocks or
	 * the result is null.
	 */
	public byte[] encryptBlock(byte[] data) {
		try {
			if (BLOCK == 0)
				return data;
			return enc.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] padding(byte[] src) {
		if (src.length == BLOCK)
			return src;
		byte dest[] = new byte[BLOCK];
		if (src.length > BLOCK) {
			System.arraycopy(src, 0, dest, 0, BLOCK);
		} else {
			System.arraycopy(src, 0, dest, 0, src.length);
		}
		return dest;
	}

	/**
	 * XORs the array in place with the repeating mask, so applying hide twice restores the
	 * original bytes.
	 */
	public byte[] hide(byte[] b) {
		if (BLOCK == 0)
			return b;
		for (int i = 0, j = 0; i < b.length; i++) {
			b[i] ^= xor_key[j];
			j = (j + 1) % xor_key.length;
		}
		return b;
	}

	/**
	 * Built with the private constructor, so no ciphers or mask are set; the overridden methods
	 * return their input.
	 */
	public static Cypher dummy = new Cypher() {
		public byte[] hide(byte[] data) {
			return data;
		}

		public byte[] decrypt(byte[] data, int offset, int len) {
			return data;
		}

		public byte[] encrypt(byte[] data) {
			return data;
		}
	};

	/**
	 * Decrypts a Base64 sample with the key "abc" and prints it as text.
	 */
	public static void main(String[] args) throws Exception {

		String x = "eVbgQpyPuBXBKB/mn9wcgLcCbXB5zCcFDss9Arx/ijS3Am1wecwnBQ7LPQK8f4o03nU43P1p6Omvec0s82HEQ/e73qaIPhU5+baZO4XZBns=";
		byte[] nn = Base64.decode(x);

		Cypher cp = new Cypher("abc".getBytes(), 100);
		nn = cp.decrypt(nn, 0, nn.length);
		System.out.println(new String(nn));
	}
}
