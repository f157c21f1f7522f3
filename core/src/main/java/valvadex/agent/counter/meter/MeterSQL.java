/*
 * Sums SQL calls, elapsed time, errors and fetch counts and times in one interval bucket. When
 * sql_dbc_meter_enabled is on, calls, time and errors are also summed per connection in a table
 * capped at 107 entries. getBucketReset swaps in an empty bucket and returns the filled one, and
 * resetStat replaces the per-connection table.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

public class MeterSQL {
	private static MeterSQL inst = new MeterSQL();

	public static MeterSQL getInstance() {
		return inst;
	}
	
	public static class Bucket {
		public int count; //sql_count
		public long time; //sql_time
		public int error; //sql_error
		public long fetch_count; // fetch_count;
		public long fetch_time; // fetch_time;
	}
	Bucket bucket = new Bucket();
	public IntKeyLinkedMap<Bucket> stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
		protected Bucket create(int key) {
			return new Bucket();
		}
	}.setMax(107);
	Configure conf = Configure.getInstance();

	public synchronized void add(int dbc, int elapsed, boolean err) {
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if(err) {
			b.error++;
		}

		// dbc 0 is counted in the interval bucket but never gets a per-connection entry.
		if (conf.sql_dbc_meter_enabled && dbc != 0) {
			b = stat.intern(dbc);
			b.count++;
			b.time += elapsed;
			if(err) {
				b.error++;
			}
		}
	}
	
	/**
	 * Shares the lock with add and addFetch, so no update can land in a bucket after it has been
	 * handed out.
	 */
	public synchronized Bucket getBucketReset() {
		Bucket b = this.bucket;
		this.bucket = new Bucket();
		return b;
	}
	
	/**
	 * dbc is not used here; fetches are summed only into the interval bucket, never per
	 * connection.
	 */
	public synchronized void addFetch(int dbc, int count, long time) {
		Bucket b = bucket;
		b.fetch_count += count;
		b.fetch_time +=time;
	}

	public void resetStat() {
		this.stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
			protected Bucket create(int key) {
				return new Bucket();
			}
		}.setMax(107);
	}
}
