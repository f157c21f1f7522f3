/*
 * Moves HTTP-call totals from MeterHTTPC into each counter pack and resets them for the next
 * interval. When enabled, it also adds per-host stats and active-transaction counts per host,
 * merged into one map keyed by host.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

public class ServiceHttpCall implements ICounterTask {
	public ServiceHttpCall() {
		// Discards counts gathered before the first tick so the first interval starts clean.
		MeterHTTPC.getInstance().getBucketReset();
    }
	private long stime = System.currentTimeMillis();
	public void process(CounterPack1 pack) {
		MeterHTTPC.Bucket httpc = MeterHTTPC.getInstance().getBucketReset();
		pack.httpc_time_sum = httpc.time;
		pack.httpc_count = httpc.count;
		pack.httpc_error = httpc.error;
		long now = System.currentTimeMillis();
		long dtime = now - stime;
		// A second call in the same millisecond keeps the totals but skips the per-host meters,
		// and stime is left unchanged.
		if (dtime==0) return;
		stime = now;
		if (Configure.getInstance().httpc_host_meter_enabled) {
			httpc_meter(pack);
		}
		
		if (Configure.getInstance().actx_meter_enabled) {
			httpc_actx_meter(pack);
		}
		
	}
	public void httpc_meter(CounterPack1 pack) {
		MeterHTTPC meter = MeterHTTPC.getInstance();
		if (meter.stat.size() > 0) {
			pack.httpc_meter = new IntKeyLinkedMap<CounterPack1.HttpcMeter >();
			IntEnumer en = meter.stat.keys();
			// At most 100 hosts are copied per tick.
			for(int i = 0 ; i < 100  && en.hasMoreElements() ; i ++) {
				int key = en.nextInt();
				MeterHTTPC.Bucket b = meter.stat.get(key);
				CounterPack1.HttpcMeter m = new CounterPack1.HttpcMeter();
				m.time = b.time;
				m.count = b.count;
				m.error = b.error;
				pack.httpc_meter.put(key , m);
			}
			meter.resetStat();
		}
		
		TraceHttpc.resetMtraceRate();
	}
	
	/**
	 * Merges into the map that httpc_meter built, or creates one. Up to 300 hosts get their active
	 * count set on a new or existing entry.
	 */
	private void httpc_actx_meter(CounterPack1 pack) {
		MeterActiveX meter = MeterActiveX.getInstance();
		if(meter.stat_httpc == null) return;
		if(meter.stat_httpc.size() > 0) {
			if (pack.httpc_meter==null) {
				pack.httpc_meter = new IntKeyLinkedMap<CounterPack1.HttpcMeter >();
			}
			IntEnumer en = meter.stat_httpc.keys();
			for(int i = 0 ; i < 300  && en.hasMoreElements() ; i ++) {
				int key = en.nextInt();
				CounterPack1.HttpcMeter m = pack.httpc_meter.get(key);
				if (m==null) {
					m = new CounterPack1.HttpcMeter();
					pack.httpc_meter.put(key, m );
				}
				m.actx = meter.stat_httpc.get(key);
			}
		}
	}
	
}
