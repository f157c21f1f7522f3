package valvadex.e2e;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BootTest {
	static final String CP = "target/test-classes";

	static long field(String line, String name) {
		// The name must follow a brace or a space, so a longer field name ending in it is not
		// taken.
		Matcher m = Pattern.compile("[{ ]" + name + "=(-?[0-9]+)").matcher(line);
		assertTrue(name + " in " + line, m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void sendsBootInfoTextsAndCounters() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			run.collector();
			run.app(CP, "valvadex.e2e.Sleeper");
			run.await("^ParamPack\\{.* id=2,", 20000);
			run.await("^TextPack\\{.* xtype=13,", 20000);
			String counter = run.await("^CounterPack1\\{", 20000);
			assertTrue(field(counter, "heap_use") > 0);
			assertTrue(field(counter, "thread_count") > 0);
			assertTrue(run.log("app").contains("tick 1"));
		}
	}

	@Test
	public void appliesAChangedConfWhileRunning() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			run.collector();
			run.app(CP, "valvadex.e2e.Sleeper");
			int i = run.await(0, "^CounterPack1\\{.* heap_use=[1-9]", 20000);
			run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\ncounter_enabled=false\n");
			// Awaits from the earlier line on, so only a counter sent after the rewrite counts.
			run.await(i, "^CounterPack1\\{.* heap_use=0,", 30000);
		}
	}

	@Test
	public void keepsTheAppRunningAndReconnectsWhenTheCollectorAppears() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			run.app(CP, "valvadex.e2e.Sleeper");
			WeavingTest.awaitLog(run, "tick 5");
			run.collector();
			run.await("^CounterPack1\\{", 30000);
		}
	}
}
