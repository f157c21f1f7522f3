package valvadex.agent.net;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.conf.CypherConf;
import valvadex.io.DataInputX;
import valvadex.lang.pack.ParamPack;

/**
 * The agent's TCP session to the collector (Configure.getValvadexServerHost() and
 * valvadex_server_port, big-endian throughout).
 * <ul>
 * <li>On connect the collector sends {@code int len, byte[len]}: the net key payload read by
 * CypherConf.updateNetCypherKey (int TRANSFER_KEY, blob SECURE_KEY, int HIDE_KEY, optional int
 * PUBLIC_IP; encrypted with SecurityMaster.cypher when cypher_level &gt; 0).</li>
 * <li>Then the agent sends frames {@code byte mode, int TRANSFER_KEY, int plainLen, int bodyLen,
 * byte[bodyLen]}; the plain body is DataOutputX.writePack (short pack type, then the pack). Mode 0
 * and 4 (one-way) are plain, 1 is Cypher.hide, 2 is Cypher.encrypt (zero-padded to the block, so
 * plainLen gives the real length).</li>
 * <li>The collector sends its requests in frames of the same form, each a ParamPack that one reader
 * thread per session hands to RequestHandler.</li>
 * </ul>
 */
public class TcpSession {
	public static long last_connected_time;

	private Socket socket;
	private DataOutputStream out;

	/** Connects to the next collector host and takes its key payload; false when that fails. */
	public boolean open() {
		Configure conf = Configure.getInstance();
		String host = conf.getValvadexServerHost();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, conf.valvadex_server_port), conf.tcp_connection_timeout);
			s.setSoTimeout(conf.tcp_so_timeout);
			DataInputStream in = new DataInputStream(s.getInputStream());
			int len = in.readInt();
			if (len < 0 || len > 65536)
				throw new IOException("bad key length " + len);
			byte[] key = new byte[len];
			in.readFully(key);
			CypherConf.updateNetCypherKey(key);
			socket = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			last_connected_time = System.currentTimeMillis();
			final DataInputStream din = in;
			Thread reader = new Thread("ValvaDex-Requests") {
				public void run() {
					read(din);
				}
			};
			reader.setDaemon(true);
			reader.start();
			Logger.println("A303", "connected to collector " + host + ":" + conf.valvadex_server_port);
			return true;
		} catch (Exception e) {
			Logger.println("A304", 10, "collector " + host + ":" + conf.valvadex_server_port + " " + e);
			try {
				s.close();
			} catch (IOException x) {
			}
			return false;
		}
	}

	private static void read(DataInputStream in) {
		while (true) {
			try {
				int mode = in.readByte();
				in.readInt();
				in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				Cypher c = CypherConf.cypher;
				synchronized (c) {
					if (mode == 1)
						body = c.hide(body);
					else if (mode == 2)
						body = c.decrypt(body, 0, body.length);
				}
				RequestHandler.answer((ParamPack) new DataInputX(body).readPack());
			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
				Logger.println("A321", 10, "collector requests " + e);
				return;
			}
		}
	}

	public boolean isOpen() {
		return out != null;
	}

	public void write(int mode, int plainLen, byte[] body, boolean flush) throws IOException {
		out.writeByte(mode);
		out.writeInt(CypherConf.TRANSFER_KEY);
		out.writeInt(plainLen);
		out.writeInt(body.length);
		out.write(body);
		if (flush)
			out.flush();
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		out = null;
	}
}
