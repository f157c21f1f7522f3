/*
 * Copies the idle and active DB connection counts gathered by DBConCountCollectorThread into the
 * counter pack, only when data-source collection is enabled in ConfPool.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.pools.DBConCountCollectorThread;
import valvadex.lang.pack.CounterPack1;

public class ResDBCount implements ICounterTask {
	Configure conf = Configure.getInstance();
	DBConCountCollectorThread counter = DBConCountCollectorThread.getInstance();

	public void process(CounterPack1 p) {
		if (!ConfPool._ds_enabled) 
			return;
		p.db_num_idle = counter.db_num_idle;
		p.db_num_active = counter.db_num_active;
	}
}
