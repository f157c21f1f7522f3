package valvadex.agent;

import java.util.Arrays;
import java.util.zip.CRC32;

import valvadex.agent.conf.CypherConf;
import valvadex.lang.ref.BYTE;

/**
 * Hides HTTP parameters and headers in profiles with the net cypher that the collector handed over.
 * keyHash names that key (0 = sent plain); crc is the low byte of the CRC32 of the plain text.
 */
public class ParamSecurity {
	public static int keyHash;
	private static Cypher cypher = Cypher.dummy;

	public static void reload() {
		Cypher c = CypherConf.cypher;
		if (c != cypher) {
			keyHash = c == Cypher.dummy || Configure.getInstance().cypher_level == 0 ? 0 : Arrays.hashCode(CypherConf.SECURE_KEY);
			cypher = c;
		}
	}

	public static byte[] encrypt(byte[] plain, BYTE crc) {
		CRC32 c = new CRC32();
		c.update(plain);
		crc.value = (byte) c.getValue();
		Cypher cy = cypher;
		synchronized (cy) {
			return cy.encrypt(plain);
		}
	}
}
