/*
 * A counter task that, while realtime users are enabled, sends a pack holding the active-user
 * estimate from MeterUsers and the sketch bytes, stamped with the counter pack's time. It also
 * logs a pending ConfUser message once.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.cardinality.HyperLogLog;

public class RealtimeUser implements ICounterTask {
	public RealtimeUser() {
		// Runs one scan at construction, which already evicts stale users.
		MeterUsers.getRealtimeUsers();
	}
	public void process(CounterPack1 p) {
		if (!Configure.getInstance().realtime_user_enabled)
			return;
		HyperLogLog hll = MeterUsers.getRealtimeUsers();
		if (hll == null)
			return;
		RealtimeUserPack1 pk = new RealtimeUserPack1();
		pk.time = p.time;
		pk.cadinality = (int) hll.cardinality();
		pk.logbits = hll.getBytes();
		DataPackSender.send(pk);

		if (ConfUser.log != null) {
			Logger.yellow(ConfUser.log);
			// The message is cleared after logging, so it is printed once.
			ConfUser.log = null;
		}
	}
}
