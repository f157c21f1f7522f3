package valvadex.e2e;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the collector stand-in and an application under the packaged agent jar, each in its own JVM,
 * with a fresh valvadex.home on a free loopback port, and waits for the lines the stand-in prints.
 */
public class AgentRun implements Closeable {
	public static final String AGENT = new File("../dist/target/valvadex.agent-2.0.jar").getAbsolutePath();
	public static final String EXAMPLE = "../example/target/classes" + File.pathSeparator + "../example/target/lib/*";
	public final File home;
	public final int port;
	public final List<String> lines = new ArrayList<String>();
	private final List<Process> procs = new ArrayList<Process>();

	public AgentRun(String conf) throws IOException {
		home = Files.createTempDirectory("valvadex-home").toFile();
		port = freePort();
		conf("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + port + "\n" + conf);
	}

	public void conf(String conf) throws IOException {
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write(conf);
		w.close();
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Starts an application under the agent; its output goes to home/app.log. */
	public Process app(String cp, String... mainAndArgs) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList("-javaagent:" + AGENT, "-cp", cp));
		cmd.addAll(Arrays.asList(mainAndArgs));
		return java("app", null, cmd.toArray(new String[0]));
	}

	private Process java(String name, String cp, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dvalvadex.home=" + home));
		if (cp != null)
			cmd.addAll(Arrays.asList("-cp", cp));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().putAll(env);
		if (cp == null)
			pb.redirectOutput(new File(home, name + ".log"));
		Process p = pb.start();
		procs.add(p);
		return p;
	}

	/** The first printed line, from index from on, in which the regex is found. */
	public int await(int from, String regex, long ms) throws Exception {
		Pattern pt = Pattern.compile(regex);
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			synchronized (lines) {
				for (int i = from; i < lines.size(); i++)
					if (pt.matcher(lines.get(i)).find())
						return i;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no line with " + regex + " in " + ms + " ms; app log:\n" + log("app"));
	}

	public String await(String regex, long ms) throws Exception {
		int i = await(0, regex, ms);
		synchronized (lines) {
			return lines.get(i);
		}
	}

	public String log(String name) throws IOException {
		File f = new File(home, name + ".log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	public void close() {
		for (Process p : procs)
			p.destroyForcibly();
	}

	/** The collector stand-in, sending the requests given (its command line after the port) on each session. */
	public void collector(String... request) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("valvadex.stubs.collector.Collector", "" + port));
		args.addAll(Arrays.asList(request));
		Process p = java("collector", System.getProperty("java.class.path"), args.toArray(new String[0]));
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		new Thread() {
			public void run() {
				try {
					for (String l; (l = r.readLine()) != null;)
						synchronized (lines) {
							lines.add(l);
						}
				} catch (IOException e) {
				}
			}
		}.start();
		await("collector listening", 10000);
	}

	/** Environment variables added for the child JVMs started after they are put. */
	public final java.util.Map<String, String> env = new java.util.HashMap<String, String>();
}
