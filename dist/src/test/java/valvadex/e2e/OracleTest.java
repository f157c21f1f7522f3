package valvadex.e2e;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import valvadex.stubs.oracle.OracleStandIn;
import valvadex.util.HashUtil;

public class OracleTest {

	/**
	 * Returns the first class path entry containing the given text.
	 */
	static String jar(String part) {
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (e.contains(part))
				return e;
		throw new AssertionError(part + " not on the test class path");
	}

	@Test
	public void tracesSqlOnAWrappedOracleConnection() throws Exception {
		try (AgentRun run = new AgentRun("trace_sql_wrapper_enabled=true\nprofile_sql_param_enabled=true\n"
				+ "hook_drivermanager_enabled=true\n")) {
			run.collector();
			String cp = "target/test-classes" + File.pathSeparator + jar("ojdbc8") + File.pathSeparator + jar("h2-")
					+ File.pathSeparator + new File(OracleStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			run.app(cp, "valvadex.e2e.ora.OracleApp");
			int sql = HashUtil.hash("SELECT COUNT(*) FROM ora_item WHERE name = ?");
			run.await("^ProfilePack\\{.*SqlStepX\\{[^}]* hash=" + sql + ",[^}]* param=x", 60000);
			assertTrue(run.log("app"), run.log("app").contains("connection valvadex.oracle.WrConnection oracle=true"));
		}
	}
}
