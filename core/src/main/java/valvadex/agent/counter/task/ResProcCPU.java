/*
 * Derives process CPU usage from the change in SysJMX's cumulative CPU value between successive
 * calls.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

public class ResProcCPU implements ICounterTask {

	private long oldTime = 0;
	private long oldCpu = 0;

	public void process(CounterPack1 p) {
		if (!SysJMX.isProcessCPU())
			return;

		long now = System.currentTimeMillis();
		long cpu = SysJMX.getProcessCPU();
		// The first call only records the baseline and leaves cputime unset.
		if (oldCpu <= 0) {
			oldTime = now;
			oldCpu = cpu;
			return;
		}

		long dTime = now - oldTime;
		long dCpu = cpu - oldCpu;

		oldCpu = cpu;
		oldTime = now;

		if (dTime > 0) {
			// Example: a dCpu of 2000000000 over a dTime of 5000 gives 2000000000 / 1000 / 5000 =
			// 400.
			p.cputime = dCpu / 1000L / dTime;
		}
	}
}
