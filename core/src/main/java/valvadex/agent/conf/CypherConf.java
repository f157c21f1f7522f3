/*
 * Holds the network keys received in a key payload and the Cypher built from them. Other code uses
 * that Cypher while it stays Cypher.dummy until a payload parses.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {

    public static long LICENSE_HASH64 = 0L;
    public static int TRANSFER_KEY;
    public static byte[] SECURE_KEY;
    public static int HIDE_KEY;
    public static int PUBLIC_IP;

    public static Cypher cypher = Cypher.dummy;

    /**
     * The payload is first decrypted with the SecurityMaster cypher when cypher_level is above 0.
     * It is then read in this order: transfer key int, secure key blob, hide key int, and an
     * optional public IP int read only if bytes remain. On any exception the cypher drops back to
     * dummy, but fields read before the failure keep their new values.
     */
    public static void updateNetCypherKey(byte[] data) {
        try {
            Configure conf = Configure.getInstance();
            if (conf.cypher_level > 0) {
                data = SecurityMaster.getInstance().cypher.decrypt(data, 0, data.length);
            }

            DataInputX in = new DataInputX(data);
            TRANSFER_KEY = in.readInt();
            SECURE_KEY = in.readBlob();
            HIDE_KEY = in.readInt();
            if (in.available() > 0) {
                PUBLIC_IP = in.readInt();
            }

            cypher = new Cypher(SECURE_KEY, HIDE_KEY);

        } catch (Exception e) {
            cypher = Cypher.dummy;
            Logger.println("A213", 10, e.getMessage());
        }
    }

}
