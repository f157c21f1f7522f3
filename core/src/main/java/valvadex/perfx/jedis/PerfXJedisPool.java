/*
 * Runs one daemon thread that, while the Jedis collection flag is on, reads summed pool counts
 * from Proxy at each interval and sends them as one TagCountPack under the category java_jedis.
 * While the flag is off, it only re-checks the flag every ten seconds.
 */
package valvadex.perfx.jedis;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class PerfXJedisPool extends Thread {
	private static PerfXJedisPool instance;

	/**
	 * The method is synchronized, so the thread is built and started at most once, however many
	 * callers race to get it.
	 */
	public static final synchronized PerfXJedisPool getInstance() {
		if (instance == null) {
			instance = new PerfXJedisPool();
			instance.setName("ValvaDex-PerfX-JedisPool");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		Configure.getInstance();
		while (true) {
			if (ConfPerfX.perfx_jedis_enabled == false) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfPerfX.perfx_jedis_interval);
			process();
		}
	}

	private void process() {
		try {
			Proxy.Result r = Proxy.readCount();
			if (r != null) {
				TagCountPack p = new TagCountPack();
				// Truncates to whole seconds; for example, 1234567 ms becomes 1234000.
				p.time = DateUtil.currentTime() / 1000L * 1000L;
				p.category = "java_jedis";
				p.put("numActive", r.numActive);
				p.put("numIdle", r.numIdle);
				p.put("numWaiters", r.numWaiters);
				p.put("maxBorrowWaitTimeMillis", r.maxBorrowWaitTimeMillis);
				p.put("poolCount", r.poolCount);
				DataPackSender.send(p);
			}
		} catch (Exception e) {
		}
	}

}
