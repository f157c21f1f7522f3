package valvadex.agent.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outbound sockets connected lately, by address and port, with the service and transaction
 * that opened the latest one and how often each was connected. It keeps at most 1000 entries.
 */
public class SocketTable {
	public static class Info {
		public byte[] ipaddr;
		public int port;
		public int service;
		public long txid;
		public int count;
	}

	private static Map<String, Info> table = new LinkedHashMap<String, Info>() {
		protected boolean removeEldestEntry(Map.Entry<String, Info> e) {
			return size() > 1000;
		}
	};

	public static synchronized void add(byte[] ip, int port, int service, long txid) {
		String key = java.util.Arrays.toString(ip) + ":" + port;
		Info info = table.get(key);
		if (info == null) {
			info = new Info();
			info.ipaddr = ip;
			info.port = port;
			table.put(key, info);
		}
		info.service = service;
		info.txid = txid;
		info.count++;
	}
}
