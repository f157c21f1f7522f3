package valvadex.stubs.ecs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the AWS ECS container metadata endpoint (ECS_CONTAINER_METADATA_URI) on this machine:
 * any path gives the container's Limits.CPU (CPU units, 1024 = one vCPU, as given), a path ending in
 * "/stats" gives this host's CPU time from /proc/stat (in ns) and memory from /proc/meminfo in the
 * Docker stats shape that the agent reads.
 */
public class EcsMetadata {
	/** Arguments: port, CPU units. */
	public static void main(String[] args) throws IOException {
		HttpServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("ecs metadata listening on " + s.getAddress());
	}

	public static HttpServer start(int port, final int cpuUnits) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				String body = x.getRequestURI().getPath().endsWith("/stats") ? stats() : "{\"Limits\":{\"CPU\":" + cpuUnits + "}}";
				byte[] b = body.getBytes("UTF-8");
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		s.start();
		return s;
	}

	static String stats() throws IOException {
		// user nice system idle iowait irq softirq steal, in ticks of 10 ms
		String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
		long[] t = new long[8];
		for (int i = 0; i < t.length; i++)
			t[i] = Long.parseLong(f[i + 1]) * 10000000L;
		long user = t[0] + t[1], sys = t[2], total = user + sys + t[5] + t[6] + t[7];
		long memTotal = 0, avail = 0;
		List<String> mem = Files.readAllLines(Paths.get("/proc/meminfo"));
		for (String l : mem) {
			String[] m = l.split("\\s+");
			if (m[0].equals("MemTotal:"))
				memTotal = Long.parseLong(m[1]) * 1024;
			else if (m[0].equals("MemAvailable:"))
				avail = Long.parseLong(m[1]) * 1024;
		}
		return "{\"cpu_stats\":{\"cpu_usage\":{\"total_usage\":" + total + ",\"usage_in_kernelmode\":" + sys
				+ ",\"usage_in_usermode\":" + user + "},\"online_cpus\":" + Runtime.getRuntime().availableProcessors()
				+ "},\"memory_stats\":{\"usage\":" + (memTotal - avail) + ",\"limit\":" + memTotal + "}}";
	}
}
