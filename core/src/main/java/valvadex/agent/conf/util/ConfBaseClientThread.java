/*
 * Runs one daemon thread that polls a confbase server every few seconds and publishes what it gets
 * into BaseConfig. Each pass opens a new socket. Turning confbase_enabled off clears BaseConfig,
 * so the local settings then stand alone.
 */
package valvadex.agent.conf.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;

/**
 * Fetches the base settings every 5 s from confbase_host:confbase_port while confbase_enabled.
 * Wire: the client sends writeUTF(confbase_id); the server answers long filetime, int length and
 * the properties text (UTF-8), length -1 when it has none for that id.
 */
public class ConfBaseClientThread extends Thread {
	private static ConfBaseClientThread instance;

	/**
	 * The first call creates and starts the thread, and later calls return that same thread.
	 */
	public static synchronized ConfBaseClientThread getInstance() {
		if (instance == null) {
			instance = new ConfBaseClientThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			if (conf.confbase_enabled)
				fetch(conf);
			else if (BaseConfig.property != null) {
				BaseConfig.property = null;
				BaseConfig.filetime = 0;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void fetch(Configure conf) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(conf.confbase_host, conf.confbase_port), conf.tcp_connection_timeout);
			s.setSoTimeout(conf.tcp_so_timeout);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(conf.confbase_id);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			long time = in.readLong();
			int len = in.readInt();
			// An unchanged filetime ends the fetch before the body is read. The socket is closed
			// in finally either way.
			if (time == BaseConfig.filetime)
				return;
			Properties p = null;
			// A length of -1 stores null together with the new filetime, so a server that no
			// longer has this id clears the base settings.
			if (len >= 0) {
				byte[] b = new byte[len];
				in.readFully(b);
				p = new Properties();
				p.load(new InputStreamReader(new ByteArrayInputStream(b), "UTF-8"));
			}
			BaseConfig.property = p;
			BaseConfig.filetime = time;
		} catch (Exception e) {
			// On any failure BaseConfig keeps its last value, and the next try comes 5 s later.
			Logger.println("A309", 10, "confbase " + conf.confbase_host + ":" + conf.confbase_port + " " + e);
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}
}
