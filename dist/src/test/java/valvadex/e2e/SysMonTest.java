/*
 * Switches the agent's system-figure source by rewriting its config during one run, and checks
 * each source's CounterPack against the host's own figures. num pulls a named number out of a pack
 * line, and usedMem computes used memory from /proc/meminfo. switchTo marks the current end of the
 * output, applies the config, and waits for the app log to name the new source before awaiting the
 * next matching pack. The second test reads the figures through Sigar and also expects the CPU and
 * disk events.
 */
package valvadex.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.stubs.ecs.EcsMetadata;

public class SysMonTest {
	static float num(String line, String name) {
		// The name must follow "{" or a space, so "cpu" does not match inside "pcpu=".
		Matcher m = Pattern.compile("[{ ]" + name + "=(-?[0-9.E]+)").matcher(line);
		assertTrue(name + " in " + line, m.find());
		return Float.parseFloat(m.group(1));
	}

	static float usedMem() throws Exception {
		long total = 0, avail = 0;
		for (String l : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String[] f = l.split("\\s+");
			if (f[0].equals("MemTotal:"))
				total = Long.parseLong(f[1]);
			else if (f[0].equals("MemAvailable:"))
				avail = Long.parseLong(f[1]);
		}
		// Percent of memory in use, for example MemTotal 1000 and MemAvailable 250 give 75.0.
		return (total - avail) * 100f / total;
	}

	/** Applies conf, waits until the agent logs the collector, and returns the next counter pack matching regex. */
	static String switchTo(AgentRun run, String conf, String logged, String regex) throws Exception {
		int from;
		// The size is read under the lines lock so the await below only sees packs logged after
		// this config change.
		synchronized (run.lines) {
			from = run.lines.size();
		}
		run.conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + run.port + "\n" + conf);
		// Polls the app log every 200 ms and fails after 30 s if the source name never appears.
		for (long end = System.currentTimeMillis() + 30000; !run.log("app").contains(logged); Thread.sleep(200))
			assertTrue("no " + logged, System.currentTimeMillis() < end);
		int i = run.await(from, "^CounterPack1\\{" + regex, 40000);
		synchronized (run.lines) {
			return run.lines.get(i);
		}
	}

	/** One run switches the system collector by config: Linux /proc, vmstat, cgroups (Kubernetes), the ECS metadata stand-in. */
	@Test
	public void collectsSystemFiguresByEachConfiguredSource() throws Exception {
		int ecsPort = AgentRun.freePort();
		HttpServer ecs = EcsMetadata.start(ecsPort, 512);
		try (AgentRun run = new AgentRun("")) {
			// Set before the app starts, so the agent process sees the metadata URI.
			run.env.put("ECS_CONTAINER_METADATA_URI", "http://127.0.0.1:" + ecsPort + "/v4/c1");
			run.collector();
			run.app(BootTest.CP, "valvadex.e2e.Sleeper");
			String c = switchTo(run, "valvadex.ecs.enabled=false\nlinux_proc_stat_enabled=true\n", "'LNUX /proc/stat'",
					".* cpu=(?!0\\.0,)");
			// Agent and test sample memory at different moments, so they need only agree within 10
			// points.
			assertEquals(usedMem(), num(c, "mem"), 10);
			// The 0.1 allows for rounding when the two shares are added.
			assertTrue(c, num(c, "cpu_sys") + num(c, "cpu_usr") <= num(c, "cpu") + 0.1f);

			// vmstat rounds us, sy and id each to a whole number: the shares may exceed 100 - id by 2
			c = switchTo(run, "valvadex.ecs.enabled=false\nshell_perf_enabled=true\nshell_perf_command=vmstat 1\n", "'Shell'",
					".* cpu=(?!0\\.0,).* mem=0\\.0,");
			assertTrue(c, num(c, "cpu_sys") + num(c, "cpu_usr") <= num(c, "cpu") + 2);

			c = switchTo(run, "valvadex.micro.enabled=true\n", "'KUBE'", ".* cpu=(?!0\\.0,)[^ ]* cpu_sys=0\\.0,");
			assertTrue(c, num(c, "mem") > 0);
			assertEquals(Runtime.getRuntime().availableProcessors(), num(c, "metering"), 0);

			// The empty config drops valvadex.ecs.enabled=false, which the earlier switches had
			// set.
			c = switchTo(run, "", "'ECS'", ".* cpu=(?!0\\.0,).* metering=0\\.5,");
			assertEquals(usedMem(), num(c, "mem"), 10);
		} finally {
			ecs.stop(0);
		}
	}

	/** Sigar through the extension jar, with Debian's sigar.jar and libsigar.so; the disk and CPU events. */
	@Test
	public void collectsSystemFiguresBySigar() throws Exception {
		try (AgentRun run = new AgentRun("sigar_enabled=true\nsigar_disk_enabled=true\ndisk_event_enabled=true\ndisk_event_percent=1\n"
				+ "cpu_event_enabled=true\ncpu_event_percent=0\ncpu_event_duration=0\n")) {
			run.collector();
			// Debian's sigar.jar goes on the class path, and /usr/lib/jni is where the native
			// library is found.
			run.app(BootTest.CP + ":/usr/share/java/sigar.jar", "-Djava.library.path=/usr/lib/jni", "valvadex.e2e.Sleeper");
			String c = run.await("^CounterPack1\\{.* cpu=(?!0\\.0,)", 30000);
			File d = new File(".");
			long used = d.getTotalSpace() - d.getFreeSpace();
			// Disk use as used over used plus usable space, for example total 100, free 40 and
			// usable 30 give 60 / 90 = 66.7.
			assertEquals(used * 100f / (used + d.getUsableSpace()), num(c, "disk"), 2);
			assertEquals(usedMem(), num(c, "mem"), 10);
			run.await("^EventPack\\{.*HIGH_CPU_USAGE", 20000);
			run.await("^EventPack\\{.*HIGH_DISK_USAGE", 20000);
		}
	}
}
