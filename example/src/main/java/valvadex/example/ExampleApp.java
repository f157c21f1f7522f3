/*
 * Creates a HikariCP pool on an in-memory H2 database with the table item, then serves every path
 * through one servlet on an embedded Tomcat until the server stops. doGet picks the action by
 * exact request URI, and sql, call, file and readAll do the work. call loops back to this process
 * through the static port. SQL and interruption errors are rethrown as IOException, while other
 * failures, such as a missing ms parameter, propagate from doGet.
 */
package valvadex.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The README's example application: an embedded Tomcat on the port given (default 8080) whose paths
 * let every job of the agent be run by hand. /hello answers text, /sql?name= runs SQL with bound
 * parameters on an in-memory H2 database through a HikariCP pool, /call calls /hello of this
 * application through HttpURLConnection, /file writes and reads a file, /error throws, /status
 * answers 500, /sleep?ms= waits, /leak takes a connection and never closes it.
 */
public class ExampleApp extends HttpServlet {

	static HikariDataSource db;
	/**
	 * Set once in main and read by call to address this same server.
	 */
	static int port;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HikariConfig hc = new HikariConfig();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open; without it
		// the table would vanish when the first connection closes.
		hc.setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		db = new HikariDataSource(hc);
		try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE item(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100))");
		}
		Tomcat tomcat = new Tomcat();
		// A base directory per port keeps two instances on different ports apart.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "example-tomcat." + port).getPath());
		tomcat.setPort(port);
		// getConnector creates the connector on the port set above; without it the server would
		// not listen.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "app", new ExampleApp());
		ctx.addServletMappingDecoded("/*", "app");
		tomcat.start();
		System.out.println("example listening on " + port);
		// Blocks the main thread until the server is shut down.
		tomcat.getServer().await();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String path = req.getRequestURI();
		String out;
		try {
			if (path.equals("/hello")) {
				out = "hello";
			} else if (path.equals("/sql")) {
				out = sql(req.getParameter("name"));
			} else if (path.equals("/call")) {
				out = "called: " + call("/hello");
			} else if (path.equals("/file")) {
				out = file();
			} else if (path.equals("/error")) {
				throw new IllegalStateException("example error");
			} else if (path.equals("/status")) {
				res.setStatus(500);
				out = "status 500";
			} else if (path.equals("/sleep")) {
				// A missing or non-numeric ms throws NumberFormatException, which is not caught
				// here.
				Thread.sleep(Long.parseLong(req.getParameter("ms")));
				out = "slept";
			} else if (path.equals("/leak")) {
				// The connection is neither closed nor kept, so the pool counts it as in use.
				db.getConnection();
				out = "leaked a connection";
			} else {
				// Any path not matched above, such as /hello/ with a trailing slash, gets 404.
				res.setStatus(404);
				out = "not found";
			}
		} catch (SQLException | InterruptedException e) {
			throw new IOException(e);
		}
		res.setContentType("text/plain");
		res.getWriter().println(out);
	}

	static String sql(String name) throws SQLException {
		try (Connection c = db.getConnection()) {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO item(name) VALUES(?)")) {
				// A null name is stored and searched as "none", and each call adds one row, so the
				// third /sql?name=a answers "3 rows".
				ps.setString(1, name == null ? "none" : name);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("SELECT id, name FROM item WHERE name = ?")) {
				ps.setString(1, name == null ? "none" : name);
				int n = 0;
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						n++;
				}
				return n + " rows";
			}
		}
	}

	static String call(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		try (InputStream in = con.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8).trim();
		}
	}

	static String file() throws IOException {
		File f = File.createTempFile("example", ".txt");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("file content".getBytes(StandardCharsets.UTF_8));
		}
		try (FileInputStream in = new FileInputStream(f)) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			f.delete();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at a read of 0 or -1; -1 marks the end of the stream.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
