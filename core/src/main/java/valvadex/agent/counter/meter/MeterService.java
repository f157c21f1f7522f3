/*
 * add folds each finished transaction into an interval Bucket. The Bucket holds counts, time sums,
 * errors, Apdex satisfied and tolerated counts and a hit map, and getAndResetBucket swaps it for
 * an empty one. When tx_caller_meter_enabled is on, add also keeps per-caller BucketSimple totals
 * by object id for callers with this product code and by (pcode, okind) group. Transactions
 * without a caller go to the unknown bucket. resetStat replaces each of these caller holders that
 * contains data.
 */
package valvadex.agent.counter.meter;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.PKIND;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterService {
	private static final MeterService inst = new MeterService();

	public static MeterService getInstance() {
		return inst;
	}

	public static class Bucket {
		public HitMapPack1 hitmap;
		/**
		 * count is atomic, while the other fields rely on add and getAndResetBucket sharing the
		 * instance lock.
		 */
		public final AtomicInteger count = new AtomicInteger();
		public int count_satisfied;
		public int count_tolerated;
		public long timesum;
		public long dbcSum;
		public long sqlSum;
		public long httpcSum;
		public int error;

		public Bucket() {
			hitmap = new HitMapPack1();
		}
	}

	// per-caller meter
	public static class BucketSimple {
		public int count;
		public long timesum;
		public long dbcSum;
		public long sqlSum;
		public long httpcSum;
		public int error;
	}

	final Configure conf = Configure.getInstance();
	public Bucket bucket = new Bucket();

	public BucketSimple unknown = new BucketSimple();
	public IntKeyLinkedMap<BucketSimple> statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
		protected BucketSimple create(int key) {
			return new BucketSimple();
		}
	}.setMax(307);
	public LinkedMap<PKIND, BucketSimple> statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
		protected BucketSimple create(PKIND pkind) {
			return new BucketSimple();
		}
	}.setMax(307);

	public int arrival = 0;

	static final Object lock = new Object();

	public synchronized void add(TxRecord tx, TraceContext ctx) {
		Bucket b = bucket;
		b.count.getAndIncrement();
		b.timesum += tx.elapsed;
		b.dbcSum += tx.dbcTime;
		b.sqlSum += tx.sqlTime;
		b.httpcSum += tx.httpcTime;

		// An errorLevel of 20 or more is an error, and an error counts as neither satisfied nor
		// tolerated.
		boolean err = tx.errorLevel >= 20;

		if (err) {
			b.error++;
		} else if (tx.elapsed <= ConfApdex.apdex_time_t) {
			b.count_satisfied++;
		} else if (tx.elapsed <= ConfApdex.apdex_time_4t) {
			b.count_tolerated++;
		}
		// The hit map gets every transaction, errors included, together with its error flag.
		b.hitmap.add(tx.elapsed, err);

		if (conf.tx_caller_meter_enabled) {
			BucketSimple c;
			if (ctx.mcaller_oid != 0) {
				if (ctx.mcaller_pcode == Configure.PCODE) {
					c = statByOID.intern(tx.mcaller_oid);
					c.count++;
					c.timesum += tx.elapsed;
					c.dbcSum += tx.dbcTime;
					c.sqlSum += tx.sqlTime;
					c.httpcSum += tx.httpcTime;
					if (err)
						c.error++;
				}
				// Every transaction with a caller id is counted per (pcode, okind), whatever its
				// product code.
				c = statByPKIND.intern(new PKIND(tx.mcaller_pcode, tx.mcaller_okind));
				c.count++;
				c.timesum += tx.elapsed;
				c.dbcSum += tx.dbcTime;
				c.sqlSum += tx.sqlTime;
				c.httpcSum += tx.httpcTime;
				if (err)
					c.error++;
			} else {
				// Caller-less transactions add only count, time and errors; the dbc, sql and httpc
				// sums are left out.
				c = unknown;
				c.count++;
				c.timesum += tx.elapsed;
				if (err)
					c.error++;
			}
		}
	}

	public synchronized Bucket getAndResetBucket() {
		Bucket b = this.bucket;
		this.bucket = new Bucket();
		return b;
	}

	public void resetStat() {
		// Each holder is replaced only when it holds data, so an idle interval allocates nothing
		// new.
		if (statByOID.size() > 0) {
			this.statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0f) {
				protected BucketSimple create(int key) {
					return new BucketSimple();
				}
			}.setMax(307);
		}

		if (statByPKIND.size() > 0) {
			this.statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0f) {
				protected BucketSimple create(PKIND pkind) {
					return new BucketSimple();
				}
			}.setMax(307);
		}
		if (unknown.count > 0)
			unknown = new BucketSimple();
	}
}
