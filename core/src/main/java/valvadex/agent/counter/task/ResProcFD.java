/*
 * Reads the open and maximum file-descriptor counts from the platform OperatingSystem MBean into
 * the counter pack. The err counter gates the task, which stops reading once err reaches 5.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.SystemUtil;

public class ResProcFD implements ICounterTask {
	public MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	ObjectName obj;
	int err = 0;
	Configure conf = Configure.getInstance();

	public ResProcFD() {
		// On IBM JVMs 1.5 to 1.7, err starts at 5, so the task never reads.
		if (SystemUtil.IS_JAVA_IBM && (SystemUtil.IS_JAVA_1_5 || SystemUtil.IS_JAVA_1_6 || SystemUtil.IS_JAVA_1_7))
			err = 5;
	}

	public void process(CounterPack1 p) {
		if (err >= 5)
			return;
		if (!conf.counter_procfd_enabled)
			return;
		try {
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");
			if (obj == null) {
				err++;
				Logger.println("JavaOsJmxErr", "not found java.lang:type=OperatingSystem");
				return;
			}
			p.proc_fd = CastUtil.cint(mserver.getAttribute(obj, "OpenFileDescriptorCount"));
			p.proc_fd_max = CastUtil.cint(mserver.getAttribute(obj, "MaxFileDescriptorCount"));
			// A successful read resets the failure count.
			err = 0;
		} catch (Exception e) {
			if (SystemUtil.IS_WINDOWS) {
				// On Windows the first failure disables the task for good.
				err = 5; // no try error state
			} else {
				Logger.println("JavaOsJmxErr", e.getMessage() + " fail=" + err);
				// On other systems only consecutive failures count, and the fifth one disables the
				// task.
				err++;
			}
		}
	}
}
