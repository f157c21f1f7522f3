/*
 * Builds object names from a pattern with {key} placeholders and hashes names into int ids. The
 * setters fill the shared oidParam map. mkOname then adds stime and fills any key the pattern
 * still needs from a system property, else an environment variable, else the key's own name,
 * before ParamText substitutes the values.
 */
package valvadex.agent.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

public class OidUtil {

	protected static String stime;

	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		ip = ip.replace('.', '-');
		String[] ips = StringUtil.split(ip, '-');
		oidParam.put("ip", ip);
		for (int x = 0; x < ips.length; x++) {
			oidParam.put("ip" + x, ips[x]);
		}
	}

	public void setHostName(String hostName) {
		oidParam.put("hostname", hostName);
	}

	public void setPort(int port) {
		oidParam.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		oidParam.put("pid", Integer.toString(pid));
	}

	public void setType(String type) {
		oidParam.put("type", type);
	}

	public void setAttr(String key, String value) {
		oidParam.put(key, value);
	}

	public Map<String, String> oidParam = new TreeMap<String, String>();

	public String mkOname(String pattern) {
		if (stime == null) {
			// stime is static, so it is set on the first call and then shared by every instance
			// and every later name.
			stime = Hexa32.toString32((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
		}
		oidParam.put("stime", stime);

		ParamText p = new ParamText(pattern, "{", "}");

		List<String> keyList = p.getKeyList();
		for (String key : keyList) {
			if (!oidParam.containsKey(key)) {
				if (System.getProperty(key) != null) {
					oidParam.put(key, System.getProperty(key));
				} else if (System.getenv(key) != null) {
					oidParam.put(key, System.getenv(key));
				} else {
					// An unresolved key is filled with its own name, so "{zone}" becomes "zone".
					oidParam.put(key, key);
				}
			}
		}

		return p.getText(oidParam);
	}

	public String toString(int oid) {
		return Integer.toString(oid);
	}

	public void setCmd(String cmd) {
		String[] cmds = null;
		if (StringUtil.isEmpty(cmd)) {
			cmds = new String[0];
		} else {
			cmds = StringUtil.tokenizer(cmd, " ");
		}
		// cmd0 to cmd9 are always set. Missing tokens become empty, so a two-word command leaves
		// cmd2 to cmd9 as "".
		for (int i = 0; i < 10; i++) {
			if (i < cmds.length) {
				oidParam.put("cmd" + i, cmds[i]);
			} else {
				oidParam.put("cmd" + i, "");
			}
		}
	}

	public void setSysProperties() {

	}

}
