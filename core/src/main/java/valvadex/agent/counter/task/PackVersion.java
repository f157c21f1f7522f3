/*
 * Sets the pack version from configuration; when it is 0, the perm, used and total heap values are
 * divided by 1024, so 2048 becomes 2.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class PackVersion implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		p.version = conf.counter_version;
		if (p.version == 0) {
			p.heap_perm /= 1024;
			p.heap_use /= 1024;
			p.heap_tot /= 1024;
		}
	}

}
