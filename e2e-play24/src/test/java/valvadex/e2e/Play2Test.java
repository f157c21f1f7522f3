/*
 * Runs Play24App under the agent with the user taken from the X-User header and /busy throttled at
 * limit 0. It then calls four paths and awaits the profile and error packs each must produce. get
 * waits for the app to log "play listening", sends X-User alice, and returns the body from the
 * input or error stream according to the status.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import valvadex.util.HashUtil;

public class Play2Test {
	static final String PROFILE = "^ProfilePack\\{.* service=";

	/** The test class path without the agent's own modules, which the agent jar brings. */
	static String cp() {
		// target/test-classes is added first because every entry ending in "classes" is dropped
		// below.
		StringBuilder sb = new StringBuilder("target/test-classes");
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (new File(e).getName().startsWith("valvadex-") == false && e.endsWith("classes") == false)
				sb.append(File.pathSeparator).append(e);
		return sb.toString();
	}

	static String get(AgentRun run, int port, String path, int status) throws Exception {
		// Polls up to 1200 times at 100 ms, about two minutes, before failing with the app log.
		for (int i = 0; run.log("app").contains("play listening") == false; i++) {
			assertTrue(run.log("app"), i < 1200);
			Thread.sleep(100);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestProperty("X-User", "alice");
		c.setReadTimeout(60000);
		assertEquals(status, c.getResponseCode());
		Scanner s = new Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
		// The \A delimiter makes next() return the whole stream as one token.
		return s.useDelimiter("\\A").next();
	}

	@Test
	public void tracesPlay24ActionsRejectsErrorsAndWsCalls() throws Exception {
		try (AgentRun run = new AgentRun("trace_user_method=header\ntrace_user_header_key=X-User\n"
				+ "throttle_enabled=true\nthrottle_limit=0\nthrottle_target_urls=/busy\n"
				+ "throttle_rejected_message=play is busy\nthrottle_play2reject_classes=play24.Play24App\n")) {
			run.collector();
			int port = AgentRun.freePort();
			run.app(cp(), "-Dvalvadex.play2=2.x", "play24.Play24App", "" + port);

			assertEquals("hello alice", get(run, port, "/hello", 200));
			// userid must be the hash of alice, the X-User value that get sends.
			run.await(PROFILE + HashUtil.hash("/hello") + ", error=0, errorLevel=0, status=200,.* userid="
					+ HashUtil.hash("alice") + ",", 30000);

			// With throttle_limit=0 /busy is rejected, yet the answer is 200 with the configured
			// message; its profile carries a nonzero error and errorLevel 20.
			assertEquals("play is busy", get(run, port, "/busy", 200));
			run.await(PROFILE + HashUtil.hash("/busy") + ", error=-?[1-9][0-9]*, errorLevel=20,", 30000);
			run.await("^ErrorSnapPack1\\{.* service=" + HashUtil.hash("/busy") + ", message=rejected request,", 30000);

			get(run, port, "/boom", 500);
			run.await("^ErrorSnapPack1\\{.* service=" + HashUtil.hash("/boom") + ", message=boom in play,", 30000);
			run.await(PROFILE + HashUtil.hash("/boom") + ", error=-?[1-9][0-9]*, errorLevel=20,", 30000);

			// The action returns the WS call's promise: the transaction ends when the answer is there.
			assertEquals("ws hello bob", get(run, port, "/ws", 200));
			String url = "http://localhost:" + port + "/hello";
			// The single outgoing call must be recorded with the url and host hashed from
			// localhost, as the WS client addressed it, and with the port.
			run.await(PROFILE + HashUtil.hash("/ws") + ", error=0, errorLevel=0, status=200,.* httpcCount=1,.*HttpcStepX\\{[^}]* url="
					+ HashUtil.hash(url) + ", host=" + HashUtil.hash("localhost") + ", port=" + port + ",", 30000);
		}
	}
}
