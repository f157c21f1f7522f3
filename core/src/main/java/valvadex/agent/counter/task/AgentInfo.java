/*
 * A counter task that stamps each counter pack with the process start time and container key and
 * drives periodic identity sends. Boot info and component versions are resent on a timer. Method
 * texts are sent once the connection is 5 s old, and name texts go out every 5 minutes. A shutdown
 * marker file is turned into a one-time event.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
	public static ParamPack info;
	public long startTime = System.currentTimeMillis();
	boolean weavePrtDone = false;

	public void process(CounterPack1 p) {

		p.starttime = SysJMX.getStartTime();
		
		// The weaving CPU report is printed once, on the first pass after uptime exceeds 300000
		// ms.
		if (!weavePrtDone && SysJMX.getUptime() > 300000) {
			WeaveMain.printCpu();
			weavePrtDone = true;
		}
		
		// re-send boot info 5 minutes after start, then about every 12 hours.
		long now = System.currentTimeMillis();
		if (now > startTime + 3 * 100 * 1000L) {
			// startTime is moved 12 hours into the future, so the next send comes when now passes
			// that point plus 5 minutes, about 12 h 5 min later.
			startTime = now + 12 * 60 * 60 * 1000;
			DataPackSender.sendBoot(info);
			ComponentsVersions.send();
		}

		// 5 seconds after connecting, send method texts (reset once on the first time)
		if (TcpSession.last_connected_time > 0
				&&  now > TcpSession.last_connected_time +  5000) {
			// first_connected is static, so the text reset happens once per class load; after
			// that, sendMethodAfterBoot runs on every pass while the condition holds.
			if(first_connected){
				first_connected=false;
				DataTextAgent.getInstance().reset();
			}
			DataTextAgent.sendMethodAfterBoot();
		}
		
		sendName(now);

		p.containerKey = KubeUtil.container_key;

		checkAutoScaleIn();

	}

	private long last_name_sent = 0;

	private void sendName(long now) {
		// last_name_sent starts at 0, so the first call sends; after that, sends are at least
		// 300000 ms apart.
		if (now - last_name_sent < 300000L)
			return;
		last_name_sent = now;
		SecurityMaster sm = SecurityMaster.getInstance();
		// Each text is added only when its key is nonzero or its string is present.
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}

		Configure conf = Configure.getInstance();
		if (conf.OKIND != 0)
			DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
		if (conf.ONODE != 0)
			DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);

		if (KubeUtil.container_key != 0)
			DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
		
		
		if(ConfMTrace.mtrace_spec!=null && ConfMTrace.mtrace_spec.length()>0){
			DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
		}
	}

	private int pid = SysJMX.getProcessPID();
	File file = null;

	/**
	 * A valvadex_<pid>.shutdown file under valvadex.home reports a silent shutdown. The file is
	 * deleted afterwards, so the event is sent once.
	 */
	private void checkAutoScaleIn() {
		// The marker path is built once, from valvadex.home and the process id, and reused on
		// later passes.
		if (file == null) {
			String home = System.getProperty("valvadex.home", ".");
			file = new File(home, "valvadex_" + pid + ".shutdown");
		}
		if (file.exists()) {
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			DataPackSender.send(e);
			// The file is deleted after the event is sent, so a later pass does not send it again.
			file.delete();
		}
	}
	private static  boolean first_connected = true;

}
