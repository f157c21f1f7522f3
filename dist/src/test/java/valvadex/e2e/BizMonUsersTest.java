package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;
import valvadex.util.cardinality.HyperLogLog;

/**
 * The example application under the agent with bizmon on and users taken from a header: the
 * dropped and the active transactions per service, and the realtime users' count and bits.
 */
public class BizMonUsersTest {
	/**
	 * Names the user in the valvadex header when one is given, and closes the body so the request
	 * completes.
	 */
	static int get(int port, String path, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (user != null)
			c.setRequestProperty("valvadex", user);
		int code = c.getResponseCode();
		c.getInputStream().close();
		return code;
	}

	@Test
	public void sendsDroppedAndActiveTransactionsAndRealtimeUsers() throws Exception {
		try (AgentRun run = new AgentRun("bizmon_enabled=true\ntrace_user_method=header\nprofile_basetime=5000\n")) {
			run.collector();
			final int port = AgentRun.freePort();
			run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + port);
			// Waits up to 60 s, 600 times 100 ms, for the listen line, then goes on either way.
			for (int i = 0; i < 600 && !run.log("app").contains("example listening"); i++)
				Thread.sleep(100);
			HyperLogLog users = new HyperLogLog();
			for (String u : new String[] { "ann", "bob", "cyd", "ann", "bob", "cyd" }) {
				assertEquals(200, get(port, "/hello", u));
				// The same hashes the agent takes of the header values, so the agent's log bits
				// should equal this sketch's bytes.
				users.offer(HashUtil.hash(u));
			}
			new Thread() {
				public void run() {
					try {
						get(port, "/sleep?ms=12000", null);
					} catch (Exception e) {
					}
				}
			}.start();
			String rt = run.await("^RealtimeUserPack1\\{.*cadinality=3,", 30000);
			StringBuilder bits = new StringBuilder();
			// Builds "[b1,b2,..." in the form in which the collector prints the bits.
			for (byte b : users.getBytes())
				bits.append(bits.length() == 0 ? "[" : ",").append(b);
			assertTrue(rt.endsWith("logbits=" + bits + "]}"));
			// The 12 s /sleep is still running when this pack is sent, so it counts as one active
			// transaction; a user pack sent after it is then awaited.
			int i = run.await(0, "^BizMonHelpPack\\{.*recActTx=\\[BizMonActiveTxRec\\{url=" + HashUtil.hash("/sleep")
					+ ", timeDiv=[0-9]+, statDiv=0, count=1\\}\\]", 30000);
			run.await(i, "^RealtimeUserPack1\\{", 30000);
			run.await("BizMonDropTxRec\\{url=" + HashUtil.hash("/hello") + ", count=", 30000);
			Pattern drop = Pattern.compile("BizMonDropTxRec\\{url=" + HashUtil.hash("/hello") + ", count=([0-9]+), error=0,");
			Pattern profile = Pattern.compile("^ProfilePack\\{.* service=" + HashUtil.hash("/hello") + ",");
			int dropped = 0, profiled = 0;
			synchronized (run.lines) {
				for (String l : run.lines) {
					for (Matcher m = drop.matcher(l); m.find();)
						dropped += Integer.parseInt(m.group(1));
					if (profile.matcher(l).find())
						profiled++;
				}
			}
			// the first /hello of each 5 s statistics period is profiled, the others are dropped
			assertTrue(dropped + " dropped", dropped > 0 && dropped + profiled == 6);
		}
	}
}
