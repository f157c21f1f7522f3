package valvadex.stubs.collector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;

/**
 * Stand-in for the collector server, which can't be had: it listens on loopback, gives each agent
 * session a fresh net key payload and prints one line per pack received (its toString: type name
 * and fields), decoded with the agent's own classes. Run it with the agent's -Dvalvadex.home so that
 * it reads the same valvadex.conf (cypher_level, project token). The frame format is TcpSession's.
 * Usage: Collector &lt;port&gt; [request [key=value ...] ...]: the requests (RequestHandler names
 * them) go to the agent on each session, in order; a value is a number, @file for the file's bytes,
 * or text. The agent's answers are the ParamPack lines with request=.
 */
public class Collector {
	private static final SecureRandom random = new SecureRandom();
	private static final List<ParamPack> requests = new ArrayList<ParamPack>();

	public static void main(String[] args) throws Exception {
		Configure.getInstance().reload();
		ParamPack r = null;
		for (int i = 1; i < args.length; i++) {
			int x = args[i].indexOf('=');
			if (x < 0) {
				requests.add(r = new ParamPack());
				r.param.put("request", args[i]);
				continue;
			}
			String k = args[i].substring(0, x), v = args[i].substring(x + 1);
			if (v.matches("-?[0-9]+"))
				r.param.put(k, Long.parseLong(v));
			else if (v.startsWith("@"))
				r.param.put(k, new BlobValue(Files.readAllBytes(Paths.get(v.substring(1)))));
			else
				r.param.put(k, v);
		}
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
			int reqMode = Configure.getInstance().encrypt_level == 1 ? 1 : 2;
			for (ParamPack r : requests) {
				byte[] b = new DataOutputX().writePack(r).toByteArray();
				out.writeByte(reqMode);
				out.writeInt(transferKey);
				out.writeInt(b.length);
				b = reqMode == 1 ? cypher.hide(b) : cypher.encrypt(b);
				out.writeInt(b.length);
				out.write(b);
			}
			out.flush();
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
