/*
 * Collects TPS and response-time samples into time buckets kept by MeteringUtil and reports
 * averages or sample counts over a recent period. add sums each sample into the current bucket,
 * while getAvg and getCount use search to visit the buckets covering the period and total their
 * fields.
 */
package valvadex.agent.counter.meter;

import valvadex.lang.H1;
import valvadex.util.MeteringUtil;

public class MeterTpsResp {
	public static class Bucket {
		public double tps;
		public double rtime;
		public int count;
	}
	
	private MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		protected Bucket create() {
			return new Bucket();
		}
		protected void clear(Bucket o) {
			o.tps=0;
			o.rtime=0;
			o.count=0;
		}
	};
	
	public synchronized void add(double tps, double rtime) {
		Bucket b = meter.getCurrentBucket();
		b.tps += tps;
		b.rtime += rtime;
		b.count++;
	}
	
	public Bucket getAvg(int period){
		final Bucket bk = new Bucket();
		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.tps +=u.tps;
				bk.rtime+=u.rtime;
				bk.count+=u.count;
			}
		});
		// Sums are divided by the total sample count, so two samples with rtime 100 and 300
		// average to 200; with no samples every field stays 0.
		if(bk.count >0) {
			bk.tps/=bk.count;
			bk.rtime/=bk.count;
		}
		return bk;
	}
	
	public int getCount(int period){
		final Bucket bk = new Bucket();
		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.count+=u.count;
			}
		});
		return bk.count;
	}	
	
	

}
