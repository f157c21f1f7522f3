/*
 * Keeps one TransactionRec per service for the current period. getService creates it on first use,
 * and send hands the whole map to a StatTransactionPack.
 */
package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

/**
 * The statistics of each service over a period, at most stat_tx_max_count services; sent as a
 * StatTransactionPack.
 */
public class StatTranx {
	private static StatTranx instance = new StatTranx();

	public static StatTranx getInstance() {
		return instance;
	}

	private IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>();

	public synchronized TransactionRec getService(int service) {
		TransactionRec r = table.get(service);
		// Once stat_tx_max_count services exist, a new service gets null, so callers must handle a
		// null record.
		if (r == null && table.size() < ConfStat.stat_tx_max_count) {
			r = new TransactionRec();
			table.put(service, r);
		}
		return r;
	}

	void send(long time) {
		StatTransactionPack p = new StatTransactionPack();
		synchronized (this) {
			if (table.size() == 0)
				return;
			// The map itself goes into the pack and a fresh one takes its place under the lock, so
			// late updates count toward the next period.
			p.records = table;
			table = new IntKeyLinkedMap<TransactionRec>();
		}
		p.time = time;
		DataPackSender.send(p);
	}
}
