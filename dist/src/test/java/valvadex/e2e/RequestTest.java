/*
 * Starts the example app under the agent and has the collector send a fixed list of requests, then
 * reads each answer from the collector's output. Before that it places a dump file and a small jar
 * in the agent home, and keeps a long /sleep running. That gives the thread-dump, active-stack,
 * blocking and jar requests real data. The answers are awaited in the order they were sent, and
 * the jar awaits chain their start index so that repeated request names match in sequence.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.junit.Test;

import valvadex.util.HashUtil;

public class RequestTest {
	static final String JAR = "valvadex.agent-0.12.jar";

	@Test
	public void answersEachRequestOfTheCollector() throws Exception {
		// The uploaded jar lands beside the running agent jar under JAR; finally removes it even
		// when an assert fails.
		File saved = new File(new File(AgentRun.AGENT).getParentFile(), JAR);
		try (final AgentRun run = new AgentRun("thread_dump_enabled=true\nblocking_detect_enabled=true\n"
				+ "blocking_detect_time=200\nactive_stack_enabled=false\n")) {
			File dump = new File(run.home, "dump");
			dump.mkdirs();
			Files.write(new File(dump, "valvadex-test.wdmp").toPath(), "dump text".getBytes());
			byte[] jar = "new agent".getBytes();
			Files.write(new File(run.home, "new.jar").toPath(), jar);
			CRC32 crc = new CRC32();
			// The checksum goes out as crc32, cast to int so that values above Integer.MAX_VALUE
			// are sent negative.
			crc.update(jar);
			final int http = AgentRun.freePort();
			run.app(AgentRun.EXAMPLE, "valvadex.example.ExampleApp", "" + http);
			HookTest.get(run, http, "/sql?name=a");
			HookTest.get(run, http, "/sleep?ms=400");
			// Keeps a 60 s /sleep in flight for active_stack and blocking_list. Its exceptions are
			// dropped because the run may close while it is still waiting.
			new Thread() {
				public void run() {
					try {
						HookTest.get(run, http, "/sleep?ms=60000");
					} catch (Exception e) {
					}
				}
			}.start();
			// Gives the background request time to start and to pass the 200 ms
			// blocking_detect_time.
			Thread.sleep(1000);
			run.collector("configure", "thread_dump", "dump_files", "dump_read", "file=valvadex-test.wdmp", "active_stack",
					"blocking_list", "filter=sleep", "pool_status", "key=Active", "agent_jars", "agent_jar_save", "file=" + JAR,
					"pos=0", "data=@" + run.home + "/new.jar", "agent_jar_done", "file=" + JAR, "size=" + jar.length,
					"crc32=" + (int) crc.getValue(), "agent_jars", "agent_jar_delete", "file=" + JAR, "agent_jar_delete",
					"file=" + new File(AgentRun.AGENT).getName(), "nosuch");

			// the configuration: current values and defaults, index-aligned with the keys
			String conf = run.await("request=configure, result=\\{key=", 60000);
			Matcher m = Pattern.compile("key=\\[(.*?)\\], value=\\[(.*)\\], default=\\[(.*)\\]").matcher(conf);
			assertTrue(m.find());
			// The key, value and default lists share positions, so the port key's index picks its
			// current value and its default.
			int i = Arrays.asList(m.group(1).split(", ")).indexOf("valvadex_server_port");
			assertEquals("" + run.port, m.group(2).split(", ")[i]);
			assertEquals("6600", m.group(3).split(", ")[i]);

			// thread dumps: the trigger writes one, the list and the reader see the dump directory
			run.await("request=thread_dump\\}", 30000);
			// 9 is the byte length of "dump text".
			run.await("request=dump_files, result=\\{.*valvadex-test.wdmp=9", 30000);
			run.await("request=dump_read, result=dump text\\}", 30000);
			// Waits up to 300 × 100 ms for a second file, the dump that the thread_dump request
			// writes beside the one put there above.
			for (int n = 0; dump.list().length < 2; n++) {
				assertTrue(n < 300);
				Thread.sleep(100);
			}

			// the active stack of the running /sleep, sent only on request here
			run.await("request=active_stack\\}", 30000);
			run.await("^ActiveStackPack1\\{.* service=" + HashUtil.hash("/sleep") + ",", 30000);

			// blocked services and pool status, filtered by the arguments
			run.await("request=blocking_list, result=\\{hash=\\[-?[0-9]+\\], url=\\[/sleep\\]", 30000);
			run.await("request=pool_status, result=\\{context=\\[HikariPool, HikariPool\\].* key=\\[name, getActiveConnections\\]", 30000);

			// agent jars: listed, uploaded, listed, deleted; the running one stays
			int j = run.await(0, "request=agent_jars, result=\\[.*valvadex.agent-2.0.jar", 30000);
			j = run.await(j, "request=agent_jar_done\\}", 30000);
			j = run.await(j, "request=agent_jars, result=\\[.*" + JAR, 30000);
			j = run.await(j, "request=agent_jar_delete, result=true\\}", 30000);
			// The second delete names the running agent jar and must be refused.
			j = run.await(j, "request=agent_jar_delete, error=.*can not delete the activated tracer", 30000);
			assertTrue(!saved.exists() && new File(AgentRun.AGENT).exists());

			run.await(j, "request=nosuch, error=.*unknown request nosuch", 30000);
		} finally {
			saved.delete();
		}
	}
}
