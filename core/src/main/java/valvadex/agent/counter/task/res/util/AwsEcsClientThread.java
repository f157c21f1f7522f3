/*
 * One daemon thread polls the endpoint and leaves the latest figures in public fields for readers.
 * The CPU shares need two samples, so they stay 0 until the second pass. Without the environment
 * variable, run returns at once and the thread ends.
 */
package valvadex.agent.counter.task.res.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.org.json.JSONObject;
import valvadex.util.FileUtil;

/**
 * Reads this ECS container's figures from the task metadata endpoint (env
 * ECS_CONTAINER_METADATA_URI) every aws_ecs_stat_interval ms: millicore is Limits.CPU (1024 = one
 * vCPU), cpu shares are of that limit (or of the online CPUs), mem_pct is memory usage of its limit.
 */
public class AwsEcsClientThread extends Thread {
	private static AwsEcsClientThread instance;

	public static synchronized AwsEcsClientThread getInstance() {
		if (instance == null) {
			instance = new AwsEcsClientThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public float cpu, cpu_sys, cpu_user, mem_pct;
	public int millicore;

	private long lastTotal, lastSys, lastUser, lastTime;

	public void run() {
		String uri = System.getenv("ECS_CONTAINER_METADATA_URI");
		while (uri != null) {
			try {
				// The limit is requested until a nonzero one is found, so a task without
				// Limits.CPU asks again on every pass.
				if (millicore == 0) {
					JSONObject limits = get(uri).optJSONObject("Limits");
					millicore = limits == null ? 0 : limits.optInt("CPU");
				}
				process(get(uri + "/stats"));
			} catch (Throwable t) {
				Logger.println("A311", 10, "ECS metadata " + t);
			}
			try {
				// Never polls more often than once a second, whatever the setting.
				Thread.sleep(Math.max(1000, ConfSysMon.aws_ecs_stat_interval));
			} catch (InterruptedException e) {
			}
		}
	}

	private void process(JSONObject stats) {
		JSONObject usage = stats.getJSONObject("cpu_stats").getJSONObject("cpu_usage");
		long total = usage.getLong("total_usage"), sys = usage.optLong("usage_in_kernelmode"), user = usage.optLong("usage_in_usermode");
		long now = System.nanoTime();
		// The first sample only records the baselines.
		if (lastTime > 0) {
			float cores = millicore > 0 ? millicore / 1024f : stats.getJSONObject("cpu_stats").optInt("online_cpus", Runtime.getRuntime().availableProcessors());
			// Example: millicore 512 is half a core. On a 1 s interval, base is 1e9 ns × 0.5 / 100
			// = 5e6, so a total_usage rise of 2.5e8 ns reads as 50.
			float base = (now - lastTime) * cores / 100f;
			cpu = (total - lastTotal) / base;
			cpu_sys = (sys - lastSys) / base;
			cpu_user = (user - lastUser) / base;
		}
		lastTotal = total;
		lastSys = sys;
		lastUser = user;
		lastTime = now;
		JSONObject mem = stats.getJSONObject("memory_stats");
		long limit = mem.optLong("limit");
		// A missing or zero memory limit gives 0 rather than dividing by zero.
		mem_pct = limit > 0 ? mem.optLong("usage") * 100f / limit : 0;
	}

	private static JSONObject get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		InputStream in = con.getInputStream();
		try {
			return new JSONObject(new String(FileUtil.readAll(in), "UTF-8"));
		} finally {
			FileUtil.close(in);
		}
	}
}
