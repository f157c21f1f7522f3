package valvadex.stubs.collector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Stand-in for the collector server, which can't be had: it listens on loopback, gives each agent
 * session a fresh net key payload and prints one line per pack received (its toString: type name
 * and fields), decoded with the agent's own classes. Run it with the agent's -Dvalvadex.home so that
 * it reads the same valvadex.conf (cypher_level, project token). The frame format is TcpSession's.
 * Usage: Collector &lt;port&gt;
 */
public class Collector {
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		Configure.getInstance().reload();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("collector listening on " + server.getLocalSocketAddress());
		while (true) {
			final Socket s = server.accept();
			new Thread(new Runnable() {
				public void run() {
					session(s);
				}
			}).start();
		}
	}

	static void session(Socket s) {
		try {
			int transferKey = random.nextInt();
			int hideKey = random.nextInt();
			byte[] secureKey = new byte[Math.max(16, Configure.getInstance().cypher_level / 8)];
			random.nextBytes(secureKey);
			DataOutputX key = new DataOutputX();
			key.writeInt(transferKey);
			key.writeBlob(secureKey);
			key.writeInt(hideKey);
			key.writeInt(DataInputX.toInt(s.getInetAddress().getAddress(), 0));
			byte[] payload = key.toByteArray();
			if (Configure.getInstance().cypher_level > 0) {
				Cypher secu = SecurityMaster.getInstance().cypher;
				synchronized (secu) {
					payload = secu.encrypt(payload);
				}
			}
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
			System.out.println("session " + s.getRemoteSocketAddress());

			Cypher cypher = new Cypher(secureKey, hideKey);
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int mode = in.readByte();
				int tkey = in.readInt();
				int plainLen = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (tkey != transferKey)
					throw new Exception("wrong transfer key " + tkey);
				if (mode == 1)
					body = cypher.hide(body);
				else if (mode == 2)
					body = Arrays.copyOf(cypher.decrypt(body, 0, body.length), plainLen);
				System.out.println(new DataInputX(body).readPack());
			}
		} catch (Exception e) {
			System.out.println("session " + s.getRemoteSocketAddress() + " closed: " + e);
		}
	}
}
