/*
 * Registers one servlet for every path of a root context. The callee's received headers and the
 * message from building a request with no URL go to standard output, where a test can read them.
 */
package valvadex.e2e;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * An embedded Tomcat on the port given: /call calls /callee of this application with okhttp 2
 * inside its transaction; /callee prints the x-wtap headers it receives.
 */
public class OkApp extends HttpServlet {
	static int port;

	public static void main(String[] args) throws Exception {
		port = Integer.parseInt(args[0]);
		Tomcat tomcat = new Tomcat();
		// A base directory named by port keeps runs on different ports apart.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "okapp-tomcat." + port).getPath());
		tomcat.setPort(port);
		// Makes Tomcat create its connector on the port set.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "app", new OkApp());
		ctx.addServletMappingDecoded("/*", "app");
		tomcat.start();
		System.out.println("okapp listening on " + port);
		// Blocks main until the server shuts down.
		tomcat.getServer().await();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getRequestURI().equals("/call")) {
			Request r = new Request.Builder().url("http://127.0.0.1:" + port + "/callee").build();
			new OkHttpClient().newCall(r).execute().body().close();
			try {
				// Building without a URL throws IllegalStateException, whose message is printed.
				new Request.Builder().build();
			} catch (IllegalStateException e) {
				System.out.println("build without url: " + e.getMessage());
			}
		} else {
			for (String k : Collections.list(req.getHeaderNames()))
				if (k.startsWith("x-wtap"))
					System.out.println("header " + k + "=" + req.getHeader(k));
		}
		res.getWriter().println("ok");
	}
}
