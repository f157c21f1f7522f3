/*
 * Sums HTTP client calls, their elapsed time and their errors in one interval bucket. When
 * httpc_host_meter_enabled is on, it keeps the same sums per host in a table capped at 107
 * entries. getBucketReset swaps in an empty bucket and returns the filled one, and resetStat
 * replaces the per-host table.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

public class MeterHTTPC {
	private static MeterHTTPC inst = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return inst;
	}
	
	public static class Bucket {
		public int count; //httpc_count
		public long time; //httpc_time
		public int error; //httpc_error
	}
	Bucket bucket = new Bucket();
	public IntKeyLinkedMap<Bucket> stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
		protected Bucket create(int key) {
			return new Bucket();
		}
	}.setMax(107);
	Configure conf = Configure.getInstance();

	public synchronized void add(int host, int elapsed, boolean err) {
		// Works on the current bucket object; getBucketReset replaces that object with a new one
		// rather than zeroing it.
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if(err) {
			b.error++;
		}

		// Host 0 is counted in the interval bucket but never gets a per-host entry.
		if (conf.httpc_host_meter_enabled && host != 0) {
			// intern creates a zeroed Bucket the first time a host is seen.
			b = stat.intern(host);
			b.count++;
			b.time += elapsed;
			if(err) {
				b.error++;
			}
		}
	}
	
	public Bucket getBucketReset() {
		Bucket b = this.bucket;
		this.bucket = new Bucket();
		return b;
	}
	
	public void resetStat() {
		this.stat = new IntKeyLinkedMap<Bucket>(117, 1.0f) {
			protected Bucket create(int key) {
				return new Bucket();
			}
		}.setMax(107);
	}
}
