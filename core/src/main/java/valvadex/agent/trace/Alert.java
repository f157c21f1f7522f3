/*
 * Turns agent conditions into EventPacks sent through DataPackSender. The conditions are rejected
 * URLs, repeated recursion, HTTP call failures, high heap, CPU or disk usage, and thread kills.
 * Each method throttles itself with a static last-sent time compared against an interval from
 * Configure, ConfThrottle or ConfSysMon, and drops the event when it is called too soon. The heap,
 * CPU and disk methods also run a configured action script with the formatted value after sending.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.lang.pack.EventPack;
import valvadex.util.FormatUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Alert {
	static Configure conf = Configure.getInstance();

	/**
	 * The timestamps start at 0, so the first call of each kind passes the throttle as long as the
	 * interval is smaller than the current epoch milliseconds.
	 */
	static long last_rejected = 0;

	public static void rejected(int hash, String url, int ip) {
		long now = System.currentTimeMillis();
		// Example: with a 10000 ms interval and last_rejected at 1000, a call at 5000 is dropped
		// because 5000 < 11000. A call at 11000 is sent and becomes the new baseline.
		if (now < last_rejected + ConfThrottle.reject_event_interval) {
			return;
		}
		last_rejected = now;

		EventPack e = new EventPack();
		e.title = "REJECTED_URL";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Rejected " + url);
		e.message = sb.toString();
		// The hash is stored as decimal text, because event attributes are filled with strings
		// throughout.
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	static long last_recursive = 0;

	public static void recursive(int hash, String url, int ip, int cnt) {
		long now = System.currentTimeMillis();
		if (now < last_recursive + conf.recursive_event_interval) {
			return;
		}
		last_recursive = now;

		EventPack e = new EventPack();
		e.title = "TOO_MANY_RECURSIVE_EXEC";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Too many times, recursive executed: " + url + " #" + cnt);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	/**
	 * Shared by httpcStatus and httpcError, so an event of either kind holds back both for
	 * httpc_event_interval.
	 */
	static long last_httpc = 0;

	/**
	 * Each of these timestamps moves only when its own event is actually sent, so the kinds
	 * throttle independently.
	 */
	static long last_heap_event;
	static long last_cpu_event;
	static long last_disk_event;
	static long last_auto_thread_kill;

	public static void httpcStatus(int host, int port, int httpc_hash, String httpc_url, int status,
			String status_reason) {
		long now = System.currentTimeMillis();
		if (now < last_httpc + conf.httpc_event_interval) {
			return;
		}
		last_httpc = now;

		EventPack e = new EventPack();
		e.title = "HTTP_ERROR";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append(httpc_url);
		sb.append(" status=" + status);
		sb.append(" reason=" + status_reason);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(httpc_hash));
		e.attr.put("host", IPUtil.toString(host));
		e.attr.put("port", Integer.toString(port));
		e.attr.put("url", httpc_url);

		DataPackSender.send(e);
	}

	public static void httpcError(int hash, String name, String message) {
		long now = System.currentTimeMillis();
		if (now < last_httpc + conf.httpc_event_interval) {
			return;
		}
		last_httpc = now;

		EventPack e = new EventPack();
		e.title = "EXTERNAL_ERROR";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append(message);
		sb.append(":" + name);
		e.message = sb.toString();
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", name);

		DataPackSender.send(e);
	}

	public static void heapRate(float used) {
		long now = System.currentTimeMillis();
		if (now < last_heap_event + conf.heap_event_interval) {
			return;
		}
		last_heap_event = now;

		EventPack e = new EventPack();
		e.title = "HIGH_HEAP_MEM_USAGE";
		e.level = 20;
		// The threshold attached is the configured percent. The usage value itself is not compared
		// against it here, since the caller decides when to raise the alert.
		e.attr.put("metricThreshold", Integer.toString(conf.heap_event_percent));
		e.attr.put("metricName", "heap_use");
		e.attr.put("metricValue", FormatUtil.prt2(used));
		String usedRate = FormatUtil.prt2(used);
		e.message = "Too high heap usage " + usedRate + "%";

		DataPackSender.send(e);

		// The action runs only after the event has been handed to DataPackSender, and it receives
		// the same formatted percentage as the message.
		if (StringUtil.isNotEmpty(conf.heap_event_action)) {
			PluginActionScript.process(conf.heap_event_action, usedRate);
		}
	}

	public static void cpuRate(float cpu) {
		long now = System.currentTimeMillis();
		if (now < last_cpu_event + ConfSysMon.cpu_event_interval) {
			return;
		}
		last_cpu_event = now;

		EventPack e = new EventPack();
		e.title = "HIGH_CPU_USAGE";
		e.level = 20;
		e.attr.put("metricThreshold", Integer.toString(ConfSysMon.cpu_event_percent));
		e.attr.put("metricName", "cpu");
		e.attr.put("metricValue", FormatUtil.prt2(cpu));
		String cpuStr = FormatUtil.prt2(cpu);
		e.message = "Too high cpu usage " + cpuStr + "%";

		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(ConfSysMon.cpu_event_action)) {
			PluginActionScript.process(ConfSysMon.cpu_event_action, cpuStr);
		}
	}

	public static void diskRate(float disk) {
		long now = System.currentTimeMillis();
		if (now < last_disk_event + ConfSysMon.disk_event_interval) {
			return;
		}
		last_disk_event = now;

		EventPack e = new EventPack();
		e.title = "HIGH_DISK_USAGE";
		e.level = 20;
		e.attr.put("metricThreshold", Integer.toString(ConfSysMon.disk_event_percent));
		e.attr.put("metricName", "disk");
		e.attr.put("metricValue", FormatUtil.prt2(disk));
		String diskStr = FormatUtil.prt2(disk);
		e.message = "Too high disk usage " + diskStr + "%";

		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(ConfSysMon.disk_event_action)) {
			PluginActionScript.process(ConfSysMon.disk_event_action, diskStr);
		}
	}

	public static void autoThreadKill(String service_name, long thrid, String tname, int elapsed, String msg) {
		long now = System.currentTimeMillis();
		if (now < last_auto_thread_kill + conf.auto_thread_kill_event_interval) {
			return;
		}
		last_auto_thread_kill = now;

		EventPack e = new EventPack();
		e.title = "AUTO_THREAD_KILL";
		e.level = 20;
		e.message = msg;

		DataPackSender.send(e);
	}
}
