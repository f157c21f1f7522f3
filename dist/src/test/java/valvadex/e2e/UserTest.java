package valvadex.e2e;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import valvadex.util.HashUtil;

public class UserTest {
	static void get(int port, String path, String user) throws Exception {
		for (int i = 0;; i++)
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
				c.setRequestProperty("valvadex", user);
				c.getInputStream().close();
				return;
			} catch (IOException e) {
				if (i > 300)
					throw e;
				Thread.sleep(100);
			}
	}

	/** Realtime users by a request header, and BizMon's ended and active transactions, on the example. */
	@Test
	public void countsUsersAndBizMonTransactions() throws Exception {
		try (AgentRun run = new AgentRun("bizmon_enabled=true\nprofile_enabled=false\ntrace_user_method=header\n")) {
			run.collector();
			final int port = AgentRun.freePort();
			run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + port);
			for (int i = 0; i < 5; i++)
				get(port, "/hello", "u" + i);
			new Thread() {
				public void run() {
					try {
						get(port, "/sleep?ms=12000", "u0");
					} catch (Exception e) {
					}
				}
			}.start();
			run.await("^RealtimeUserPack1\\{.* cadinality=5, logbits=\\[", 30000);
			run.await("^BizMonHelpPack\\{.*url=" + HashUtil.hash("/hello") + ", count=5, error=0,", 30000);
			run.await("^BizMonHelpPack\\{.*recActTx=\\[.*url=" + HashUtil.hash("/sleep") + ",", 30000);
		}
	}
}
