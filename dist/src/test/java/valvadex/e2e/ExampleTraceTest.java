/*
 * Shares one agent run and one example application across the tests, started before them and
 * stopped after. Each test marks how many collector lines have arrived and awaits packs from that
 * mark, so packs of earlier tests are not taken as its own. Lines sent once per run, such as
 * texts, pools and parameters, are awaited from zero. Services, SQL and names appear in packs as
 * HashUtil hashes, so patterns are built with h.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.e2e.BootTest.field;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * The example application under the agent, one run for all: HTTP transactions, throttling, SQL,
 * connection leaks, pools, HTTP calls, sockets and files, as the collector stand-in receives them.
 * /hello passes the throttle, so that /call's nested call is not rejected.
 */
public class ExampleTraceTest {
	static AgentRun run;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Base time zero profiles every transaction; with the throttle limit at one, a second
		// concurrent request gets the text busy unless its URL is /hello.
		run = new AgentRun("profile_basetime=0\nprofile_sql_param_enabled=true\ntrace_dbc_leak_enabled=true\n"
				+ "mtrace_enabled=true\nmtrace_rate=100\nthrottle_enabled=true\nthrottle_limit=1\n"
				+ "throttle_passing_url=/hello\nthrottle_rejected_message=busy\n");
		run.collector();
		port = AgentRun.freePort();
		run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + port);
		// Waits up to 60 s for the example's listen line.
		for (int i = 0; i < 600 && !run.log("app").contains("example listening"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() {
		run.close();
	}

	static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Statuses from 400 on carry their body on the error stream, since getInputStream throws
		// for them.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = s.hasNext() ? s.next().trim() : "";
		in.close();
		// Reads as status then body, such as "200 hello".
		return c.getResponseCode() + " " + body;
	}

	static int h(String text) {
		return HashUtil.hash(text);
	}

	/**
	 * The count of lines received so far, from which later awaits start.
	 */
	static int mark() {
		synchronized (run.lines) {
			return run.lines.size();
		}
	}

	static String line(int from, String regex) throws Exception {
		int i = run.await(from, regex, 30000);
		synchronized (run.lines) {
			return run.lines.get(i);
		}
	}

	static String profile(int from, String service) throws Exception {
		return line(from, "^ProfilePack\\{.* service=" + h(service) + ",");
	}

	@Test
	public void httpTransactionsHaveTheirUrlStatusElapsedAndErrors() throws Exception {
		int from = mark();
		assertEquals("200 hello", get("/hello"));
		String p = profile(from, "/hello");
		assertEquals(200, field(p, "status"));
		assertEquals(0, field(p, "error"));
		line(0, "^TextPack\\{.* xtype=1, hash=" + h("/hello") + ", text=/hello\\}");

		assertTrue(get("/error").startsWith("500 "));
		p = profile(from, "/error");
		assertEquals(20, field(p, "errorLevel"));
		// The upper 32 bits of the error field hold the hash code of the exception class name.
		assertEquals("java.lang.IllegalStateException".hashCode(), field(p, "error") >> 32);
		line(from, "^ErrorSnapPack1\\{.* service=" + h("/error") + ", message=example error,");

		assertEquals("500 status 500", get("/status"));
		p = profile(from, "/status");
		assertEquals(500, field(p, "status"));
		assertEquals("valvadex.error.STATUS_ERROR".hashCode(), field(p, "error") >> 32);

		assertEquals("200 slept", get("/sleep?ms=300"));
		assertTrue(field(profile(from, "/sleep"), "elapsed") >= 300);
	}

	@Test
	public void throttleRejectsASecondConcurrentRequestWithTheConfiguredText() throws Exception {
		final String[] slept = new String[1];
		Thread t = new Thread() {
			public void run() {
				try {
					slept[0] = get("/sleep?ms=5000");
				} catch (IOException e) {
				}
			}
		};
		int from = mark();
		t.start();
		// until the sleeping request has come in, /none is not rejected
		for (String r; !(r = get("/none")).equals("200 busy"); Thread.sleep(100))
			assertTrue(r, r.equals("404 not found") && t.isAlive());
		// /hello is the passing URL, so it is served while the sleeping request holds the only
		// slot.
		assertEquals("200 hello", get("/hello"));
		t.join();
		assertEquals("200 slept", slept[0]);
		line(from, "^ProfilePack\\{.* service=" + h("/none") + ", error=-?[1-9][0-9]*, errorLevel=20,");
		line(from, "^ErrorSnapPack1\\{.* service=" + h("/none") + ", message=rejected request,");
		// With the slow request ended, /none is served again and gets its normal 404.
		assertEquals("404 not found", get("/none"));
	}

	@Test
	public void sqlStepsCarryTheirTextParametersAndFetchCount() throws Exception {
		int from = mark();
		get("/sql?name=ann");
		// The first call's profile is awaited and the mark moved past it, so the profile checked
		// is the second call's, whose select finds both inserted rows.
		from = run.await(from, "^ProfilePack\\{.* service=" + h("/sql") + ",", 30000) + 1;
		assertEquals("200 2 rows", get("/sql?name=ann"));
		String p = profile(from, "/sql");
		assertEquals(2, field(p, "sqlCount"));
		assertEquals(2, field(p, "sqlFetchCount"));
		// Each SQL step is matched by its text hash, the connection URL hash and its bound
		// parameter, with the insert required before the select.
		String step = "SqlStepX\\{[^}]* hash=%d, dbc=" + h("jdbc:h2:mem:example") + ", param=ann,";
		assertTrue(p, Pattern.compile(String.format(step, h("INSERT INTO item(name) VALUES(?)")) + ".*"
				+ String.format(step, h("SELECT id, name FROM item WHERE name = ?"))).matcher(p).find());
	}

	@Test
	public void aConnectionNeverClosedIsReportedAsLeaked() throws Exception {
		// The agent's process id from its parameter pack lets jcmd run a collection inside the
		// application JVM.
		Matcher m = Pattern.compile(" pid=([0-9]+)").matcher(line(0, "^ParamPack\\{.* id=2,"));
		assertTrue(m.find());
		int from = mark();
		assertEquals("200 leaked a connection", get("/leak"));
		// the leak is seen when the leak tracer, full after ten connections, is collected
		for (int i = 0; i < 9; i++)
			get("/sql?name=leak");
		String snap = "^ErrorSnapPack1\\{.* service=" + h("/leak") + ", message=connection not closed,";
		// Up to ten forced collections, each followed by a 3 s wait, before a last 30 s wait.
		for (int i = 0; i < 10; i++) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", m.group(1), "GC.run").start().waitFor();
			try {
				run.await(from, snap, 3000);
				return;
			} catch (AssertionError e) {
			}
		}
		line(from, snap);
	}

	@Test
	public void thePoolIsRegisteredAndCounted() throws Exception {
		int pool = h("HikariPool-1");
		line(0, "^TextPack\\{.* xtype=14, hash=" + pool + ", text=HikariPool-1\\}");
		String c = line(0, "^CounterPack1\\{.* db_num_active=IntIntMap\\{map=\\{" + pool + "=[0-9]+\\}\\}, db_num_idle=IntIntMap\\{map=\\{"
				+ pool + "=[0-9]+\\}\\}");
		assertTrue(c, Pattern.compile(pool + "=[1-9]").matcher(c).find());
	}

	@Test
	public void httpCallStepsCarryTheMultiTransactionHeadersToTheCallee() throws Exception {
		// the JDK's HttpURLConnection, loaded by the first call, is hooked after it has been loaded
		int at = -1;
		// Repeats /call until a profile with an HTTP call step appears, failing on the eleventh
		// miss.
		for (int i = 0; at < 0; i++) {
			int from = mark();
			assertEquals("200 called: hello", get("/call"));
			try {
				at = run.await(from, "^ProfilePack\\{.* service=" + h("/call") + ",.*HttpcStepX", 3000);
			} catch (AssertionError e) {
				assertTrue(e.getMessage(), i < 10);
			}
		}
		// An empty regex matches the line at index at, reading it back.
		String caller = line(at, "");
		assertEquals(1, field(caller, "httpcCount"));
		assertTrue(caller, Pattern.compile("HttpcStepX\\{[^}]* url=" + h("/hello") + ", host=-?[0-9]+, port=" + port
				+ ", status=200,").matcher(caller).find());
		// The callee's /hello profile carries the caller's mtid, depth one, the caller's txid as
		// mcaller and the caller's URL hash.
		line(0, "^ProfilePack\\{.* service=" + h("/hello") + ",.* mtid=" + field(caller, "mtid") + ", mdepth=1, mcaller="
				+ field(caller, "txid") + ",.* mcaller_url=" + h("/call") + ",");
	}

	@Test
	public void socketConnectsAndFileOpensAreSteps() throws Exception {
		get("/call");
		// the first call of the run opened the socket
		line(0, "^ProfilePack\\{.* service=" + h("/call") + ",.*SocketStep\\{[^}]* ipaddr=\\[127,0,0,1\\], port=" + port + ",");
		int from = mark();
		assertEquals("200 file content", get("/file"));
		String p = profile(from, "/file");
		// Both the write open and the read open of the example file become message steps whose
		// description ends in the file name.
		for (String open : new String[] { "FileWriteOpen", "FileReadOpen" })
			assertTrue(p, Pattern.compile("MessageStep\\{[^}]* hash=" + h(open) + ", desc=[^,]*example[0-9]*\\.txt,").matcher(p)
					.find());
	}
}
