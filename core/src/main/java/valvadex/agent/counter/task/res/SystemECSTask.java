/*
 * Fills the counter pack from the values held by the ECS client thread, and adds the host core
 * count and IP.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.lang.pack.CounterPack1;

public class SystemECSTask implements ICounterTask {
	@Override
	public void process(CounterPack1 p) {
		
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
		AwsEcsClientThread ecs = AwsEcsClientThread.getInstance();
		p.cpu = ecs.cpu * ConfSysMon.correction_factor_cpu;
		p.cpu_sys = ecs.cpu_sys;
		p.cpu_usr = ecs.cpu_user;
		p.mem = ecs.mem_pct;
		// Metering is the millicore value divided by 1024, so 512 gives 0.5. Without a positive
		// value it falls back to the core count.
		if(ecs.millicore> 0) {
			p.metering = ecs.millicore / 1024f;
		}else{
			p.metering=p.cpu_cores;
		}
	}
	private float normal(float f) {
		return f ;
	}



}
