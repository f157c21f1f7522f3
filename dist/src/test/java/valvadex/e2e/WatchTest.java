/*
 * Starts an agent run with a collector and writes a conf that turns on the application log
 * watcher, the GC log, disk usage and the test log. It then launches a sleeping application under
 * the agent, appends lines to the watched files and awaits each pack in the collector output with
 * run.await. The last step scans run.lines to check that lines written before the start, or
 * repeating a word already sent, never reach the collector.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valvadex.e2e.BootTest.field;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;

import org.junit.Test;

/**
 * The watchers in one run: an application log and the GC log tailed for their words, the disk
 * usage of a configured path and the test log.
 */
public class WatchTest {
	/**
	 * Opens in append mode so earlier content stays; an empty text only creates the file.
	 */
	static void append(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f, true);
		w.write(text);
		w.close();
	}

	@Test
	public void sendsLogLinesDiskUsageAndTheTestLog() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			File app = new File(run.home, "watched.log"), gc = new File(run.home, "gc.log");
			// Written before the agent starts; the closing loop asserts this line is never sent.
			append(app, "old ERROR before the start\n");
			append(gc, "");
			String conf = "valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\nwatchlog_enabled=true\n"
					+ "watchlog.app.enabled=true\nwatchlog.app.file=" + app + "\nwatchlog.app.words=FATAL,ERROR\n"
					+ "gclog_enabled=true\ngclog_file=" + gc + "\ndiskusage_enabled=true\ndiskusage_interval=2000\n"
					+ "diskusage_count=1\ndiskusage_0_id=home\ndiskusage_0_path=" + run.home + "\ntaglog_test_enabled=true\n";
			run.conf(conf);
			run.collector();
			run.app(BootTest.CP, "valvadex.e2e.Sleeper");
			// The test log pack must carry the conf text, which shows the conf was read before any
			// line is appended.
			String test = run.await("^TagLogPack\\{.*category=testlog,", 40000);
			assertTrue(test, test.contains("taglog_test_enabled=true"));
			append(app, "info line\nan ERROR and a FATAL here\nERROR again\n");
			append(gc, "[gc] Pause Young 10M->2M\n[gc] Full GC 20M->1M\n");
			String watched = run.await("^TagLogPack\\{.*category=watchlog.app,", 30000);
			// Both words are in that line; the asserted keyword is FATAL, listed first in
			// watchlog.app.words, though ERROR comes first in the line.
			assertTrue(watched, watched.contains("content=an ERROR and a FATAL here") && watched.contains("keyword=FATAL"));
			run.await("^TagLogPack\\{.*category=java.gc,.*content=\\[gc\\] Full GC", 30000);
			String young = run.await("^TagLogPack\\{.*category=java.gc,.*content=\\[gc\\] Pause Young", 30000);
			// A Pause Young line must not be tagged as a full GC.
			assertFalse(young, young.contains("fullgc"));
			String disk = run.await("^TagCountPack\\{.*category=disk_usage,", 30000);
			assertTrue(disk, disk.contains("path=" + run.home));
			assertEquals(run.home.getTotalSpace(), field(disk, "total"));
			assertTrue(disk, field(disk, "used") > 0 && field(disk, "avail") > 0);
			// Only on a host with a /dev/ store that is not a loop device does the test also turn
			// on the default disk watcher and expect a pack for its mount; the first such store is
			// enough.
			for (FileStore s : FileSystems.getDefault().getFileStores())
				if (s.name().startsWith("/dev/") && !s.name().startsWith("/dev/loop")) {
					run.conf(conf + "diskusage_default_enabled=true\n");
					// FileStore text reads as mount followed by " (name)", so the part before the
					// last " (" is the mount point, and the expected id is the name without
					// "/dev/".
					String mount = s.toString().substring(0, s.toString().lastIndexOf(" ("));
					run.await("^TagCountPack\\{.*category=disk_usage, tags=\\{id=" + s.name().substring(5) + ", path=" + mount + ",", 30000);
					break;
				}
			// Held on run.lines so the list cannot change while it is read.
			synchronized (run.lines) {
				for (String l : run.lines)
					assertFalse(l, l.contains("before the start") || l.contains("ERROR again"));
			}
		}
	}
}
