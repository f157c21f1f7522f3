package valvadex.stubs.collector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stand-in for the confbase server: answers every confbase_id with the given properties file
 * (ConfBaseClientThread's wire: long file time, int length, the file) and prints each request.
 * Usage: ConfBaseServer &lt;port&gt; &lt;properties file&gt;
 */
public class ConfBaseServer {
	public static void main(String[] args) throws Exception {
		File file = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("confbase listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket s = server.accept();
			try {
				String id = new DataInputStream(s.getInputStream()).readUTF();
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				byte[] b = file.canRead() ? Files.readAllBytes(file.toPath()) : null;
				out.writeLong(file.lastModified());
				out.writeInt(b == null ? -1 : b.length);
				if (b != null)
					out.write(b);
				out.flush();
				System.out.println("confbase id=" + id + " " + (b == null ? "none" : b.length + " bytes"));
			} catch (Exception e) {
				System.out.println("confbase " + e);
			} finally {
				s.close();
			}
		}
	}
}
