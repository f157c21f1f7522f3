package valvadex.agent.kube;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;

/**
 * This container's figures from its cgroup (v2, else v1, under root) every 5 s: cpu is the share of
 * the CPU limit (or of all cores) used since the last reading, memory the usage of the memory limit
 * (or of the host memory), metering the CPU limit in cores (0 = none). node_recv_time is the time of
 * the last reading.
 */
public class KubeClient extends Thread {
	public static String root = "/sys/fs/cgroup";

	private static KubeClient instance;

	public static synchronized KubeClient getInstance() {
		if (instance == null) {
			instance = new KubeClient();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public long node_recv_time;
	public float cpu, memory, metering;

	private long lastUsage, lastTime;

	public void run() {
		while (true) {
			try {
				read();
			} catch (Throwable t) {
				Logger.println("A312", 10, "cgroup " + t);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	void read() throws Exception {
		boolean v2 = new File(root, "cpu.stat").canRead();
		long usage, memUsage, memLimit;
		float cores;
		if (v2) {
			usage = Long.parseLong(value(root + "/cpu.stat", "usage_usec")) * 1000;
			String[] max = line(root + "/cpu.max").split(" ");
			cores = max[0].equals("max") ? 0 : Float.parseFloat(max[0]) / Float.parseFloat(max[1]);
			memUsage = Long.parseLong(line(root + "/memory.current"));
			String lim = line(root + "/memory.max");
			memLimit = lim.equals("max") ? 0 : Long.parseLong(lim);
		} else {
			usage = Long.parseLong(line(root + "/cpuacct/cpuacct.usage"));
			long quota = Long.parseLong(line(root + "/cpu/cpu.cfs_quota_us"));
			cores = quota <= 0 ? 0 : (float) quota / Long.parseLong(line(root + "/cpu/cpu.cfs_period_us"));
			memUsage = Long.parseLong(line(root + "/memory/memory.usage_in_bytes"));
			memLimit = Long.parseLong(line(root + "/memory/memory.limit_in_bytes"));
		}
		long host = Long.parseLong(value("/proc/meminfo", "MemTotal:")) * 1024;
		if (memLimit <= 0 || memLimit > host)
			memLimit = host;
		long now = System.nanoTime();
		if (lastTime > 0)
			cpu = (usage - lastUsage) * 100f / (now - lastTime) / (cores > 0 ? cores : Runtime.getRuntime().availableProcessors());
		lastUsage = usage;
		lastTime = now;
		memory = memUsage * 100f / memLimit;
		metering = cores;
		node_recv_time = System.currentTimeMillis();
	}

	private static String line(String file) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			return r.readLine().trim();
		} finally {
			r.close();
		}
	}

	/** The number after the first "key" at the start of a line. */
	private static String value(String file, String key) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(file));
		try {
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				String[] f = l.trim().split("\\s+");
				if (f[0].equals(key))
					return f[1];
			}
			throw new Exception(key + " not in " + file);
		} finally {
			r.close();
		}
	}
}
