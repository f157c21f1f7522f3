/*
 * Keeps recently seen user ids with their last-seen time in a bounded linked map and estimates how
 * many are still active with a HyperLogLog sketch. add and addActive record ids only while
 * realtime users are enabled in Configure. getRealtimeUsers drops ids idle longer than the
 * configured think time and offers the remaining ids to a fresh sketch.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.KeyGen;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.cardinality.HyperLogLog;

public class MeterUsers {
	private final static int MAX_USERS = 70000;
	/**
	 * setMax caps the map at MAX_USERS entries; which entry goes when it is full is decided inside
	 * LongLongLinkedMap.
	 */
	protected static LongLongLinkedMap users = new LongLongLinkedMap(1001,1.0f).setMax(MAX_USERS);

	static Configure conf = Configure.getInstance();
	public static void add(long userid) {
		// Zero is treated as no user and is not recorded.
		if (userid == 0)
			return;
		if (conf.realtime_user_enabled) {
			users.putLast(userid, System.currentTimeMillis());
		}
	}

	public static void addActive(long userid) {
		if (userid == 0)
			return;
		if (conf.realtime_user_enabled) 
			users.put(userid, System.currentTimeMillis());
	}

	public static synchronized HyperLogLog getRealtimeUsers() {
		final long max_think_time = conf.realtime_user_thinktime_max;
		final long now = System.currentTimeMillis();

		HyperLogLog loglog = new HyperLogLog();

		if (users.size() == 0) {
			return loglog;
		}
		try {
			Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries();
			while (en.hasMoreElements()) {
				LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
				// With a max think time of 300000 ms, an id last seen 301000 ms ago is removed and
				// not counted.
				if (now - e.getValue() > max_think_time) {
					users.remove(e.getKey());
					continue;
				}
				loglog.offer(e.getKey());
			}
		} catch (Throwable t) {
			// A failure during the scan is logged, and the sketch built up to that point is still
			// returned.
			Logger.println("A211", 10, "METER-USERS " + t);
		}
		return loglog;
	}

	/**
	 * Adds 100000 generated ids, then prints the thread CPU milliseconds for 100 more adds and for
	 * one scan, followed by the estimated user count.
	 */
	public static void main(String[] args) throws InterruptedException {
		for (int i = 1; i <= 100000; i++)
			add(KeyGen.next());

		long cpu1 = SysJMX.getCurrentThreadCPUnano();
		for (int i = 1; i <= 100; i++)
			add(KeyGen.next());

		long cpu2 = SysJMX.getCurrentThreadCPUnano();
		HyperLogLog log = getRealtimeUsers();
		long cpu3 = SysJMX.getCurrentThreadCPUnano();

		Thread.sleep(1000);

		System.out.println((cpu2 - cpu1) / 1000000);
		System.out.println((cpu3 - cpu2) / 1000000);
		System.out.println("user : " + log.cardinality());

	}
}
