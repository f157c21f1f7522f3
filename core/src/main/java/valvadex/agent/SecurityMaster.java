package valvadex.agent;

import java.net.InetAddress;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.SysJMX;

/**
 * The agent's identity. PCODE is the 64-bit hash of the project token (Configure.license_hash64, from `valvadex.project.token` or `license`);
 * nothing checks it. ONAME is `object_name` (default "{type}-{hostname}-{pid}") filled by OidUtil,
 * OID its hash, IP this host's address. cypher is keyed with the token's bytes and reads the
 * collector's net key payload when cypher_level > 0. Configure.PCODE/OID follow each change.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
			ConfObserver.add("SecurityMaster", new Runnable() {
				public void run() {
					instance.load();
				}
			});
		}
		return instance;
	}

	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public Cypher cypher = Cypher.dummy;

	private SecurityMaster() {
		load();
	}

	private void load() {
		Configure conf = Configure.getInstance();
		OidUtil u = new OidUtil();
		try {
			InetAddress local = InetAddress.getLocalHost();
			IP = DataInputX.toInt(local.getAddress(), 0);
			u.setIp(local.getHostAddress());
			u.setHostName(local.getHostName());
			u.setPort(Integer.parseInt(System.getProperty("valvadex.port", "0")));
		} catch (Exception e) {
		}
		u.setPid(SysJMX.getProcessPID());
		u.setType(JavaTypeEnum.values.get(ProcessTypeDetector.findType()));
		u.setCmd(System.getProperty("sun.java.command"));
		ONAME = u.mkOname(conf.object_name == null ? "{type}-{hostname}-{pid}" : conf.object_name);
		OID = OidUtil.mkOid(ONAME);
		PCODE = conf.license_hash64;
		try {
			cypher = new Cypher(conf.license.getBytes("UTF-8"), (int) PCODE);
		} catch (Exception e) {
		}
		Configure.PCODE = PCODE;
		Configure.OID = OID;
	}
}
