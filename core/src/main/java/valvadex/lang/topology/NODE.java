package valvadex.lang.topology;

import java.util.LinkedHashSet;

import valvadex.lang.value.MapValue;
import valvadex.util.StringSet;

/**
 * One node of the topology: its attributes, the addresses it listens on and its connections.
 * Addresses are "ip:port"; a wildcard listen address is "*".
 */
public class NODE {
	public MapValue attr = new MapValue();
	public LinkedHashSet<String> listen = new LinkedHashSet<String>();
	public LinkedHashSet<String> outer = new LinkedHashSet<String>();

	/**
	 * Records a listen address when it is a wildcard or one of the host's ips.
	 */
	public void addListen(StringSet ips, String local) {
		int x = split(local);
		String ip = local.substring(0, x);
		String port = local.substring(x + 1);
		if (ip.equals("0.0.0.0") || ip.equals("::") || ip.equals("*"))
			listen.add("*:" + port);
		else if (ips.hasKey(ip))
			listen.add(ip + ":" + port);
	}

	public void addOuter(String local, String remote) {
		outer.add(addr(local) + "->" + addr(remote));
	}

	private static String addr(String s) {
		int x = split(s);
		return s.substring(0, x) + ":" + s.substring(x + 1);
	}

	/** The index of the separator before the port: ':' on Linux, '.' on macOS. */
	private static int split(String s) {
		return Math.max(s.lastIndexOf(':'), s.lastIndexOf('.'));
	}

	public String toString() {
		return "NODE{attr=" + attr + ", listen=" + listen + ", outer=" + outer + "}";
	}
}
