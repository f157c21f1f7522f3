/*
 * Checks how transactions run through the public API in TxApp reach the collector. start builds
 * one shared agent run for the whole class. Its config keeps 5 normal and 7 maximum steps, treats
 * 100 ms as heavy, and sets a warning rule on two exception names (count 2 within 3000 ms). It
 * also puts the AppServiceEnd plugin class in the agent home before the app starts. Each test
 * awaits its own packs in that run's output, so the order in which the tests run does not matter.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.util.HashUtil;

/** Transactions through the public API (TxApp) as the collector stand-in receives them. */
public class TxTraceTest {
	/**
	 * Shared by all tests; opened in start and closed in stop.
	 */
	static AgentRun run;

	@BeforeClass
	public static void start() throws Exception {
		run = new AgentRun("profile_step_normal_count=5\nprofile_step_max_count=7\nprofile_step_heavy_time=100\n"
				+ "exception.enabled=true\nexception.config=w\nexception.w.name=java.lang.IllegalStateException,java.lang.IllegalArgumentException\n"
				+ "exception.w.check_count=2\nexception.w.check_period=3000\n");
		File plugin = new File(run.home, "plugin");
		plugin.mkdir();
		// Copied before the app starts, so the agent finds the plugin when it loads.
		Files.copy(new File(BootTest.CP, "AppServiceEnd.class").toPath(), new File(plugin, "AppServiceEnd.class").toPath());
		run.collector();
		run.app(BootTest.CP, "valvadex.e2e.TxApp");
	}

	@AfterClass
	public static void stop() {
		run.close();
	}

	/**
	 * Waits up to 40 s for the profile whose service hash matches the given name.
	 */
	static String profile(String service) throws Exception {
		return run.await("^ProfilePack\\{.* service=" + HashUtil.hash(service) + ",", 40000);
	}

	@Test
	public void sendsOneProfileWithTheMethodMessageAndHttpcSteps() throws Exception {
		String p = profile("/api/order");
		// errorLevel 0 shows the transaction ended without an exception, and httpcCount 1 counts
		// the single call to stock.local.
		assertTrue(p, p.contains("errorLevel=0,") && p.contains("httpcCount=1,"));
		assertTrue(p, p.matches(".*steps=\\[MethodStepX\\{parent=-1, index=0, [^}]*hash=" + HashUtil.hash("OrderService.place")
				+ ", [^}]*\\},MessageStep\\{parent=0, index=1, [^}]*hash=" + HashUtil.hash("order-note")
				+ ", desc=three items, time=7, value=3\\},HttpcStepX\\{parent=0, index=2, [^}]*url=" + HashUtil.hash("/stock/check")
				+ ", host=" + HashUtil.hash("stock.local") + ", port=8080, status=200, [^}]*error=0\\}.*"));
		// The TextPack carries the name text for the service hash used in the profile.
		run.await("^TextPack\\{.* xtype=1, hash=" + HashUtil.hash("/api/order") + ", text=/api/order\\}", 20000);
	}

	@Test
	public void countsTheTransactionsInTheStatisticsAndTheCounter() throws Exception {
		run.await("^StatTransactionPack\\{.*[{ ]" + HashUtil.hash("/api/order")
				+ "=TransactionRec\\{count=1, error=0, time_sum=[1-9][0-9]*, [^}]*httpc_count=1, ", 40000);
		run.await("^StatHttpcPack\\{.* url=\\[" + HashUtil.hash("/stock/check") + "\\], .* count=\\[1\\]", 40000);
		// service_count 3 is /api/order, /api/fail and /api/many, which TxApp places in one 5 s
		// period; the one error is /api/fail.
		run.await("^CounterPack1\\{.* tps=0\\.[0-9]*[1-9][0-9]*, .* resp_time=[1-9][0-9]*, service_count=3, service_error=1,", 40000);
	}

	@Test
	public void anExceptionBecomesTheErrorOfTheTransactionAndItsStatistics() throws Exception {
		String p = profile("/api/fail");
		long error = BootTest.field(p, "error");
		// The upper 32 bits of the error field hold String.hashCode of the exception class name.
		assertEquals("java.lang.IllegalStateException".hashCode(), (int) (error >>> 32));
		assertEquals(20, BootTest.field(p, "errorLevel"));
		run.await("^ErrorSnapPack1\\{.* error=" + error + ", service=" + HashUtil.hash("/api/fail") + ", message=out of stock,", 20000);
		run.await("^StatErrorPack\\{.*service=\\[" + HashUtil.hash("/api/fail") + "\\], error=\\[" + error + "\\], .* count=\\[1\\]", 40000);
	}

	@Test
	public void warnsOfAnExceptionThatOccursCheckCountTimesWithinTheCheckPeriod() throws Exception {
		// TxApp throws IllegalArgumentException in /api/warn twice more, the last two 100 ms
		// apart, which puts two within the 3000 ms period.
		run.await("^EventPack\\{.*TRANSACTION_EXCEPTION.*java.lang.IllegalArgumentException", 40000);
	}

	@Test
	public void cutsTheStepsPastTheNormalAndMaxCounts() throws Exception {
		String p = profile("/api/many");
		// From step0 to step9, light and heavy1 to heavy3, the first 5 normal steps are kept and
		// then only heavy ones up to 7: step0 to step4, heavy1 and heavy2.
		assertEquals(7, p.split("MethodStepX\\{").length - 1);
		assertTrue(p.contains("hash=" + HashUtil.hash("step4") + ",") && p.contains("hash=" + HashUtil.hash("heavy2") + ","));
		for (String gone : new String[] { "step5", "light", "heavy3" })
			assertFalse(gone, p.contains("hash=" + HashUtil.hash(gone) + ","));
	}

	@Test
	public void runsTheAppServiceEndPlugin() throws Exception {
		// Waits for the last profile so the plugin has had its chance to log both services.
		profile("/api/many");
		String log = run.log("app");
		assertTrue(log, log.contains("plugin AppServiceEnd /api/order") && log.contains("plugin AppServiceEnd /api/many"));
	}
}
