/*
 * Three end-to-end tests, each starting an agent run with an object_name pattern or weaving
 * options and launching an application under the agent. Each waits for the application's log
 * output with awaitLog, then for collector packs with run.await. awaitOname rewrites the conf and
 * checks that packs arrive whose oid is the hash of the expected type-port name.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.util.HashUtil;

/** The weaving plugins tomcat, springboot and okhttp, each in its framework under the agent. */
public class WeavingTest {
	static final String CP = System.getProperty("java.class.path");
	static final String NAME = "object_name={type}-{port}\n";

	static void awaitLog(AgentRun run, String text) throws Exception {
		// Polls the app log every 200 ms for up to 60 s; past the deadline the assertion fails and
		// prints the whole log.
		for (long end = System.currentTimeMillis() + 60000; !run.log("app").contains(text); Thread.sleep(200))
			assertTrue("no " + text + " in app log:\n" + run.log("app"), System.currentTimeMillis() < end);
	}

	/** After a changed conf the agent renames itself from the type and port the plugin found. */
	static void awaitOname(AgentRun run, String conf, String oname) throws Exception {
		// The "#changed" comment line keeps the text different from a conf with the same settings.
		run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\n" + conf + "\n#changed\n");
		run.await("^\\w+Pack\\w*\\{.* oid=" + HashUtil.hash(oname) + ",", 30000);
	}

	@Test
	public void tomcatPluginFromInstrumentRecordsPortAndType() throws Exception {
		try (AgentRun run = new AgentRun(NAME)) {
			File dir = new File(run.home, "instrument");
			dir.mkdir();
			// The plugin jar goes under home/instrument; the app log must then name the copied
			// jar.
			Files.copy(new File("target/classes/weaving/tomcat.jar").toPath(), new File(dir, "tomcat-1.jar").toPath());
			run.collector();
			int port = AgentRun.freePort();
			run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + port);
			awaitLog(run, "example listening");
			assertTrue(run.log("app").contains("jarname=tomcat-1.jar"));
			// With object_name={type}-{port} and port 8081, the expected name is tomcat-8081.
			awaitOname(run, NAME, "tomcat-" + port);
		}
	}

	@Test
	public void springbootPluginRecordsServerPortAndType() throws Exception {
		try (AgentRun run = new AgentRun(NAME + "weaving_basic_plugin_enabled=true\n")) {
			run.collector();
			run.app(CP, "valvadex.e2e.BootApp", "7001", "7002");
			awaitLog(run, "valvadex.port=8080");
			// Both argument ports must be logged, 7001 before 7002, each followed by whitespace;
			// the agent's name still uses 8080.
			assertTrue(run.log("app").matches("(?s).*valvadex.port=7001\\s.*valvadex.port=7002\\s.*"));
			awaitOname(run, NAME + "weaving_basic_plugin_enabled=true", "springboot-8080");
		}
	}

	@Test
	public void okhttpPluginCarriesTheCallersHeaders() throws Exception {
		try (AgentRun run = new AgentRun("weaving_reserved=okhttp\nmtrace_enabled=true\nmtrace_rate=100\n")) {
			run.collector();
			int port = AgentRun.freePort();
			run.app(CP, "valvadex.e2e.OkApp", "" + port);
			awaitLog(run, "okapp listening");
			try (InputStream in = new URL("http://127.0.0.1:" + port + "/call").openStream()) {
				assertEquals('o', in.read());
			}
			awaitLog(run, "header x-wtap-mst=");
			awaitLog(run, "build without url: url == null");
			assertTrue(run.log("app").contains("header x-wtap-po="));
			String callee = run.await("^ProfilePack\\{.* service=" + HashUtil.hash("/callee") + ",", 30000);
			String caller = run.await("^ProfilePack\\{.* service=" + HashUtil.hash("/call") + ",", 30000);
			// The caller's txid must equal the callee's mcaller, linking the two transactions
			// across the HTTP call.
			assertEquals(BootTest.field(caller, "txid"), BootTest.field(callee, "mcaller"));
		}
	}
}
