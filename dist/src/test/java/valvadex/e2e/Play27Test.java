/*
 * Runs PlayApp under the agent with the play27 weaving and users taken from cookies. It checks the
 * agent's listen line and the tracking cookie set on a first request. It checks that the profile's
 * user id equals the cookie value read through Hexa32, and that a failing action's profile carries
 * an error.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class Play27Test {
	/** The test class path less the agent's modules, whose framework stand-ins would hide the real classes. */
	static String appClassPath() {
		StringBuilder sb = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!new File(e).getName().startsWith("valvadex-"))
				sb.append(e).append(File.pathSeparator);
		return sb.toString();
	}

	static HttpURLConnection get(int port, String path, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// Sends the request now; the caller reads status and headers from the returned connection.
		c.getResponseCode();
		return c;
	}

	/** Starts PlayApp under the agent and waits for its listen line; returns its port. */
	static int startPlay(AgentRun run) throws Exception {
		run.collector();
		int port = AgentRun.freePort();
		run.app(appClassPath(), "valvadex.e2e.PlayApp", "" + port);
		// Waits up to 60 s for the HTTP Listen line.
		for (int i = 0; i < 600 && !run.log("app").contains("HTTP Listen"); i++)
			Thread.sleep(100);
		return port;
	}

	@Test
	public void javaActionsAreTransactionsWithTheTrackingCookie() throws Exception {
		try (AgentRun run = new AgentRun("weaving_reserved=play27\ntrace_user_method=cookie\nprofile_basetime=0\n")) {
			int port = startPlay(run);
			assertTrue(run.log("app"), Pattern.compile("ValvaDex  HTTP Listen \\S+:" + port + "\n").matcher(run.log("app")).find());

			HttpURLConnection first = get(port, "/hello", null);
			assertEquals(200, first.getResponseCode());
			String cookie = first.getHeaderField("Set-Cookie");
			assertNotNull(cookie);
			assertTrue(cookie, cookie.startsWith("VALVADEX="));
			// Keeps only name=value, dropping the attributes after the first semicolon.
			cookie = cookie.substring(0, cookie.indexOf(';'));
			assertEquals(200, get(port, "/hello", cookie).getResponseCode());
			// The text after "VALVADEX=", nine characters, is the Hexa32 form of the user id.
			long user = Hexa32.toLong32(cookie.substring(9));
			run.await("^ProfilePack\\{.* service=" + HashUtil.hash("/hello") + ",.* status=200,.* userid=" + user + ",", 30000);

			assertEquals(500, get(port, "/fail", null).getResponseCode());
			String fail = run.await("^ProfilePack\\{.* service=" + HashUtil.hash("/fail") + ",", 30000);
			// Any error field other than zero passes.
			assertTrue(fail, !fail.matches(".* error=0,.*"));
		}
	}
}
