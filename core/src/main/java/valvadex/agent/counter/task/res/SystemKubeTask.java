/*
 * Fills the counter pack from KubeClient's node data, which is used only if it was received within
 * the last ten seconds.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.pack.CounterPack1;

public class SystemKubeTask implements ICounterTask {
	/**
	 * Holds the last non-zero metering, which is reused when a call ends with zero; it is -1 until
	 * one is seen.
	 */
	float last_metering=-1;
	@Override
	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
		long now = System.currentTimeMillis();
	
		KubeClient kclient = KubeClient.getInstance();
		if (now < kclient.node_recv_time + 10000) {
			p.cpu = kclient.cpu * ConfSysMon.correction_factor_cpu;
			p.mem = kclient.memory;
			// A zero metering from KubeClient falls back to the core count.
			p.metering = kclient.metering == 0 ? p.cpu_cores : kclient.metering;
		}
		if(p.metering!=0) {
			last_metering = p.metering;
		}else{
			p.metering = last_metering;
		}

	}

}
