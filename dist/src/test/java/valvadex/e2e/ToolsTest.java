/*
 * Runs the command-line tools in the agent jar as separate JVMs and checks their printed output.
 * start launches java -cp with the agent jar, the tool class and its arguments, with stderr merged
 * into stdout. run reads that output to the end, waits for the process, and strips terminal colour
 * codes. The tests cover AttachAgent against a running example app, ClassFinder in each -m mode,
 * the directory-walking method and super finders, Compact's numbered output copies, and ResMon's
 * periodic rows.
 */
package valvadex.e2e;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.FileUtil;

/** The command-line tools in the agent jar, each run as its usage says: java -cp <agent jar> <class> ... */
public class ToolsTest {
	/**
	 * The java launcher of the JVM running the tests, so the tools run on the same runtime.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/** A framework jar that holds a module-info.class. */
	static final File HIKARI = new File("../example/target/lib").listFiles((d, n) -> n.startsWith("HikariCP"))[0];

	/**
	 * Output is not read here; callers must drain getInputStream or the child can block on a full
	 * pipe.
	 */
	static Process start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", AgentRun.AGENT, main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	static String run(String main, String... args) throws Exception {
		Process p = start(main, args);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (String l; (l = r.readLine()) != null;)
			sb.append(l).append('\n');
		// Called only after end of stream, so the child has written everything before exit is
		// awaited.
		p.waitFor();
		return sb.toString().replaceAll("\u001b\\[[0-9;]*m", "");
	}

	@Test
	public void attachAgentListsTheJvmsAndAttachesToOneByPid() throws Exception {
		try (AgentRun run = new AgentRun("")) {
			run.collector();
			int port = AgentRun.freePort();
			// The app starts without the agent and gets only the agent home, so the agent can only
			// arrive later through the attach.
			Process app = new ProcessBuilder(JAVA, "-Dvalvadex.home=" + run.home, "-cp", AgentRun.EXAMPLE,
					"valvadex.example.ExampleApp", "" + port).redirectErrorStream(true)
					.redirectOutput(new File(run.home, "app.log")).start();
			try {
				// Waits up to 600 × 100 ms for the app to log that it is listening before
				// AttachAgent lists it.
				for (int i = 0; i < 600 && !run.log("app").contains("example listening"); i++)
					Thread.sleep(100);
				// With no arguments the tool lists JVMs one per line as pid, main class and
				// arguments, which the regex matches for this app's port.
				String list = run("valvadex.agent.setup.AttachAgent");
				Matcher m = Pattern.compile("(?m)^([0-9]+) valvadex.example.ExampleApp " + port + "$").matcher(list);
				assertTrue(list, m.find());
				run("valvadex.agent.setup.AttachAgent", m.group(1));
				// boot=agentmain shows the agent was loaded by attach rather than at startup.
				run.await("^ParamPack\\{.* id=2, param=\\{.*pid=" + m.group(1) + ", boot=agentmain", 30000);
				run.await("^CounterPack1\\{.* pid=" + m.group(1) + ",", 30000);
				assertTrue(run.log("app").contains("agentmain home=" + run.home));
			} finally {
				app.destroyForcibly();
			}
		}
	}

	@Test
	public void classFinderScansAJarWithAModuleInfoInEachMode() throws Exception {
		String jar = HIKARI.getPath(), f = "valvadex.agent.setup.ClassFinder";
		String out = run(f, "-jar", jar, "-m", "caller", "java.sql.Connection.prepareStatement");
		assertTrue(out, out.contains("com.zaxxer.hikari.pool.ProxyConnection.prepareStatement(java.lang.String,int)\n"
				+ "    \t\t -> java.sql.Connection.prepareStatement(java.lang.String,int)java.sql.PreparedStatement"));
		out = run(f, "-jar", jar, "-m", "caller:class", "java.sql.Connection.prepareStatement");
		assertTrue(out, out.equals("    com.zaxxer.hikari.pool.ProxyConnection -> "
				+ "java.sql.Connection.prepareStatement(java.lang.String)java.sql.PreparedStatement\n"));
		out = run(f, "-jar", jar, "-m", "interface", "javax.sql.DataSource");
		assertTrue(out, out.contains("public final class com.zaxxer.hikari.util.DriverDataSource implements javax.sql.DataSource"));
		out = run(f, "-jar", jar, "-m", "super", "java.lang.Exception");
		assertTrue(out, out.equals("    class com.zaxxer.hikari.pool.PoolBase$ConnectionSetupException extends java.lang.Exception\n"));
		out = run(f, "-jar", jar, "-m", "print", "hikari.HikariDataSource");
		assertTrue(out, out.contains("\t public java.sql.Connection getConnection()\n"));
		out = run(f, "-jar", jar, "-m", "print:init", "hikari.HikariDataSource");
		assertTrue(out, out.contains("\t public <init>(com.zaxxer.hikari.HikariConfig)\n\t static <clinit>()\n}"));
		assertFalse(out, out.contains("getConnection"));
		// Searching the agent jar itself also reaches the extension jars inside it, such as
		// ext/oracle.jar.
		out = run(f, "-jar", AgentRun.AGENT, "-m", "caller:class", "TraceSQL.rsnext");
		assertTrue(out, out.contains("    searching ext/oracle.jar\n    \tvalvadex.oracle.WrResultSet -> "));
		// java.lang.Object has no super class, and the search goes on past it
		File jdk = new File(Files.createTempDirectory("finder").toFile(), "jdk.jar");
		// Builds a jar holding only Object and Exception, copied from the running JDK's class
		// files.
		try (JarOutputStream o = new JarOutputStream(new FileOutputStream(jdk))) {
			for (String c : new String[] { "java/lang/Object.class", "java/lang/Exception.class" }) {
				o.putNextEntry(new JarEntry(c));
				o.write(FileUtil.readAll(ClassLoader.getSystemResourceAsStream(c)));
			}
		}
		// Object's class file is in the jar too, and the search must not stop at it just because
		// it has no super class.
		out = run(f, "-jar", jdk.getPath(), "-m", "super", "java.lang.Throwable");
		assertTrue(out, out.equals("    public class java.lang.Exception extends java.lang.Throwable\n"));
	}

	@Test
	public void methodAndSuperFindersWalkTheJarsUnderADirectory() throws Exception {
		File dir = Files.createTempDirectory("finders").toFile();
		// The dot-named directory holds a copy that both finders must skip.
		new File(dir, "a/.b").mkdirs();
		Files.copy(HIKARI.toPath(), new File(dir, "a/h.jar").toPath());
		Files.copy(HIKARI.toPath(), new File(dir, "a/.b/hidden.jar").toPath());
		String out = run("valvadex.agent.setup.ClassMethodFinder", "-path", dir.getPath(), "-method", "getConnection");
		assertTrue(out, out.contains(new File(dir, "a/h.jar").getAbsolutePath()
				+ " [com/zaxxer/hikari/util/DriverDataSource] getConnection()Ljava/sql/Connection;\n"));
		assertFalse(out, out.contains("hidden"));
		out = run("valvadex.agent.setup.ClassSuperFinder", "-path", dir.getPath(), "-super", "java.lang.Exception");
		assertTrue(out, out.equals(new File(dir, "a/h.jar").getAbsolutePath()
				+ " [com/zaxxer/hikari/pool/PoolBase$ConnectionSetupException] \n"));
		// a path that doesn't exist has nothing to search
		String none = new File(dir, "none").getPath();
		out = run("valvadex.agent.setup.ClassMethodFinder", "-path", none, "-method", "getConnection")
				+ run("valvadex.agent.setup.ClassSuperFinder", "-path", none, "-super", "java.lang.Exception");
		assertTrue(out, out.isEmpty());
	}

	@Test
	public void compactWritesTheReducedCopyToTheNextFreeName() throws Exception {
		File from = new File(Files.createTempDirectory("compact").toFile(), "agent.jar");
		Files.copy(new File(AgentRun.AGENT).toPath(), from.toPath());
		// -weaving keeps only the named weaving jars, while ext/sql.jar, the agent classes and the
		// manifest stay, and Maven metadata is dropped.
		String out = run("valvadex.agent.setup.Compact", "-from", from.getPath(), "-weaving", "tomcat,okhttp", "-lib1", "linux");
		assertTrue(out, out.contains("saved file: " + from + ".1"));
		try (JarFile jf = new JarFile(from + ".1")) {
			assertTrue(jf.getEntry("weaving/tomcat.jar") != null && jf.getEntry("weaving/okhttp.jar") != null);
			assertTrue(jf.getEntry("weaving/play27.jar") == null && jf.getEntry("ext/sql.jar") != null);
			assertTrue(jf.getEntry("valvadex/agent/JavaAgent.class") != null && jf.getManifest() != null);
			assertFalse(jf.stream().anyMatch(e -> e.getName().contains("/maven/")));
		}
		// Without -weaving no weaving jar is kept, and the name moves on to the next free suffix
		// .2.
		out = run("valvadex.agent.setup.Compact", "-from", from.getPath());
		assertTrue(out, out.contains("saved file: " + from + ".2"));
		try (JarFile jf = new JarFile(from + ".2")) {
			assertTrue(jf.getEntry("weaving/tomcat.jar") == null);
		}
	}

	/**
	 * Turns a row's leading "HH:MM:SS" into seconds of the day, for example "01:02:03" gives 3723.
	 */
	static long sec(String row) {
		String[] t = row.substring(0, 8).split(":");
		return Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
	}

	@Test
	public void resMonPrintsTheSystemFiguresEveryThreeSeconds() throws Exception {
		Process p = start("valvadex.agent.test.ResMon");
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			List<String> rows = new ArrayList<String>();
			String all = "";
			// Reads until two data rows have been seen or the stream ends, and keeps every line in
			// all for the failure messages.
			for (String l; rows.size() < 2 && (l = r.readLine()) != null; all += l + "\n")
				if (l.matches("[0-9]{2}:[0-9]{2}:[0-9]{2} [0-9.,]+\t[0-9.,]+\t[0-9.,]+\t[0-9.,]+"))
					rows.add(l);
			assertTrue(all, all.contains("System CPU collected by 'JMX' task\n       cpu\tpcpu\tmem\tdisk\n"));
			// Column 2 after splitting on tabs is mem, because the time and cpu share column 0.
			assertTrue(all, rows.size() == 2 && !rows.get(1).split("\t")[2].equals("0.0"));
			// Adding 86400 before the modulo handles midnight, for example 23:59:59 then 00:00:02
			// gives 3.
			long s = (sec(rows.get(1)) - sec(rows.get(0)) + 86400) % 86400;
			assertTrue(all, s >= 3 && s <= 6);
		} finally {
			p.destroyForcibly();
		}
	}
}
