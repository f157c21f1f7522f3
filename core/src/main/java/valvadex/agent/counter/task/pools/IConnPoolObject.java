/*
 * Contract for a pool reader that adds active and idle counts to two maps.
 */
package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

public interface IConnPoolObject {

	public String id();
	
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle);

}
