/*
 * Checks active-thread monitoring against StackApp in a single run. The config turns on active and
 * async stacks, thread dumps, the long-active alert, deadlock detection, the CPU profile and heap
 * events. The test first awaits the collector packs. It then uses file() to find the thread dump
 * and the CPU profile in the dump directory.
 */
package valvadex.e2e;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.util.HashUtil;

public class StackTest {
	/**
	 * Rescans dir every 500 ms for up to 30 s and returns the first file whose name starts with
	 * prefix and whose text contains text.
	 */
	static String file(File dir, String prefix, String text) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			File[] fs = dir.listFiles();
			for (int i = 0; fs != null && i < fs.length; i++) {
				String s = new String(Files.readAllBytes(fs[i].toPath()), "UTF-8");
				if (fs[i].getName().startsWith(prefix) && s.contains(text))
					return s;
			}
		}
		throw new AssertionError("no " + prefix + " file with " + text + " in " + dir);
	}

	/** Active and async stacks, the thread dump, the long-active warning, deadlock, CPU profile and heap events in one run. */
	@Test
	public void watchesActiveThreads() throws Exception {
		try (AgentRun run = new AgentRun("active_stack_second=2\nasync_stack_enabled=true\nasync_thread_match=async-*\n"
				+ "thread_dump_enabled=true\nthread_dump_actx=1\n"
				+ "long_active_alert_limit=3000\nlong_active_alert_interval=1000\ndetect_deadlock_enabled=true\n"
				+ "debug_cpu_enabled=true\ndebug_cpu_boot_start=true\ndebug_cpu_interval=1000\n"
				+ "heap_event_enabled=true\nheap_event_percent=0\nheap_event_duration=0\n")) {
			run.collector();
			run.app(BootTest.CP, "valvadex.e2e.StackApp");
			int longHash = HashUtil.hash("/api/long");
			// (?!0,) requires a nonzero txid, meaning the stack belongs to the open /api/long
			// transaction.
			run.await("^ActiveStackPack1\\{.* txid=(?!0,).* service=" + longHash + ",", 40000);
			// txid 0 and service 0 match the busy async-worker thread, which runs outside any
			// transaction.
			run.await("^ActiveStackPack1\\{.* txid=0, service=0,", 40000);
			run.await("^EventPack\\{.*title=LONG_ACTIVE_TX.*/api/long=1", 40000);
			run.await("^EventPack\\{.*title=THREAD_DEADLOCK", 40000);
			run.await("^EventPack\\{.*title=HIGH_HEAP_MEM_USAGE", 40000);
			File dump = new File(run.home, "dump");
			// The main thread is sleeping inside StackApp.main while the dump is taken.
			assertTrue(file(dump, "valvadex-", " main TIMED_WAITING ").contains("StackApp.main"));
			file(dump, "valvadex-cpu-", ":::thread:::");
		}
	}
}
