/*
 * Sets hook patterns in the conf and checks what they add to profiles. On the example app these
 * are method, argument, return and constructor steps, plus custom open and close leak tracking. On
 * ServiceApp they are service transactions, thread-start steps and hooks added by rewriting the
 * conf.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import valvadex.util.HashUtil;

public class HookTest {
	static final String PROFILE = "^ProfilePack\\{.* service=";

	/**
	 * Builds the pattern of a message step with the given label, escaping every character of desc
	 * that is neither a word character nor a space so it matches literally.
	 */
	static String step(String label, String desc) {
		return "hash=" + HashUtil.hash(label) + ", desc=" + desc.replaceAll("[^\\w ]", "\\\\$0");
	}

	static void get(AgentRun run, int port, String path) throws Exception {
		// Waits up to 60 s for the listen line, failing with the app log, then requires status
		// 200.
		for (int i = 0; run.log("app").contains("example listening") == false; i++) {
			assertTrue(run.log("app"), i < 600);
			Thread.sleep(100);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void profilesCapturesAndCountsCustomLeaksInTheExample() throws Exception {
		String pstmt = "org.h2.jdbc.JdbcConnection.prepareStatement";
		// Custom open pairs with custom close, so the connection /leak never closes is reported as
		// a custom leak.
		try (AgentRun run = new AgentRun("hook_method_patterns=" + pstmt + "\nhook_args_patterns=" + pstmt
				+ "\nhook_return_patterns=" + pstmt + "\nhook_constructor_patterns=com.zaxxer.hikari.pool.HikariProxyConnection"
				+ "\nhook_custom_open_patterns=com.zaxxer.hikari.HikariDataSource.getConnection"
				+ "\nhook_custom_close_patterns=com.zaxxer.hikari.pool.ProxyConnection.close\n")) {
			run.collector();
			int port = AgentRun.freePort();
			run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + port);
			get(run, port, "/sql?name=x");
			get(run, port, "/leak");
			run.await(PROFILE + HashUtil.hash("/sql") + ", error=0,", 30000);
			for (String s : new String[] { "MethodStepX\\{[^}]* hash=" + HashUtil.hash(pstmt + "(java.lang.String)") + ",",
					step("method-args", pstmt + " [INSERT INTO item(name) VALUES(?)]"),
					step("method-return", pstmt + " [prep0: INSERT"),
					step("class-constructor", "com.zaxxer.hikari.pool.HikariProxyConnection [HikariProxyConnection@") })
				run.await(PROFILE + HashUtil.hash("/sql") + ",.*" + s, 1000);
			run.await(PROFILE + HashUtil.hash("/leak") + ", error=-?[1-9][0-9]*, errorLevel=20,", 30000);
			run.await("^ErrorSnapPack1\\{.* service=" + HashUtil.hash("/leak") + ", message=custom leak,", 30000);
		}
	}

	@Test
	public void tracesServicesAndThreadStartsAndHooksClassesLoadedAfterAReload() throws Exception {
		String conf = "hook_service_patterns=e2eapp.ServiceApp.work\ntrace_thread_start_enabled=true\n";
		try (AgentRun run = new AgentRun(conf)) {
			run.collector();
			run.app(BootTest.CP, "e2eapp.ServiceApp");
			String work = PROFILE + HashUtil.hash("e2eapp.ServiceApp.work") + ", error=";
			// Early work profiles have no error and a thread-start step for the worker, and no
			// method step while Late.run is unhooked.
			int i = run.await(0, work + "0,(?!.*MethodStepX).*" + step("Thread-Start", "worker-"), 30000);
			// Odd calls throw, so a later profile has a nonzero error.
			run.await(work + "-?[1-9]", 30000);
			run.await("^ErrorSnapPack1\\{.* service=" + HashUtil.hash("e2eapp.ServiceApp.work") + ", message=odd call,", 30000);
			run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\n" + conf
					+ "hook_method_patterns=e2eapp.ServiceApp$Late.run\n");
			// Each call loads Late in a new loader, so it is hooked after the reload.
			i = run.await(i, work + ".*MethodStepX\\{[^}]* hash=" + HashUtil.hash("e2eapp.ServiceApp$Late.run()") + ",", 30000);
			// a reload that changes only the return patterns hooks the classes loaded after it too
			run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\n" + conf
					+ "hook_method_patterns=e2eapp.ServiceApp$Late.run\nhook_return_patterns=e2eapp.ServiceApp$Late.run\n");
			run.await(i, work + ".*" + step("method-return", "e2eapp.ServiceApp$Late.run [late]"), 30000);
		}
	}
}
