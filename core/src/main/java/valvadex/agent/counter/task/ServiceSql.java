/*
 * Moves SQL totals, fetch totals included, from MeterSQL into each counter pack and resets them.
 * When enabled, it also adds per-connection stats and active-transaction counts per connection,
 * merged into one map keyed by connection.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

public class ServiceSql implements ICounterTask {
	private long stime = System.currentTimeMillis();
	
	public void process(CounterPack1 pack) {
		MeterSQL.Bucket sql = MeterSQL.getInstance().getBucketReset();
		pack.sql_time_sum = sql.time;
		pack.sql_count = sql.count;
		pack.sql_error = sql.error;
		pack.sql_fetch_count = sql.fetch_count;
		pack.sql_fetch_time_sum = sql.fetch_time;
		long now = System.currentTimeMillis();
		long dtime = now - stime;
		// A same-millisecond repeat call skips the per-connection meters and leaves stime
		// unchanged.
		if (dtime==0) return;
		stime = now;
		if (Configure.getInstance().sql_dbc_meter_enabled) {
			sql_meter(pack);
		}
		if (Configure.getInstance().actx_meter_enabled) {
			sql_actx_meter(pack);
		}
	}
	
	public void sql_meter(CounterPack1 pack) {
		MeterSQL meter = MeterSQL.getInstance();
		if (meter.stat.size() > 0) {
			pack.sql_meter = new IntKeyLinkedMap<CounterPack1.SqlMeter >();
			IntEnumer en = meter.stat.keys();
			// Copies at most 100 connections, then resets the meter's stats.
			for(int i = 0 ; i < 100  && en.hasMoreElements() ; i ++) {
				int key = en.nextInt();
				MeterSQL.Bucket b = meter.stat.get(key);
				CounterPack1.SqlMeter m = new CounterPack1.SqlMeter();
				m.time = b.time;
				m.count = b.count;
				m.error = b.error;
				m.fetch_count = b.fetch_count;
				m.fetch_time = b.fetch_time;
				pack.sql_meter.put(key , m);
			}
			meter.resetStat();
		}
	}
	
	/**
	 * Merges into the map from sql_meter, or creates one. Up to 300 connections get their active
	 * count, so a connection with only active transactions appears with zero totals.
	 */
	private void sql_actx_meter(CounterPack1 pack) {
		MeterActiveX meter = MeterActiveX.getInstance();
		if(meter.stat_sql == null) return;
		if(meter.stat_sql.size() > 0) {
			if (pack.sql_meter==null) {
				pack.sql_meter = new IntKeyLinkedMap<CounterPack1.SqlMeter >();
			}
			IntEnumer en = meter.stat_sql.keys();
			for(int i = 0 ; i < 300  && en.hasMoreElements() ; i ++) {
				int key = en.nextInt();
				CounterPack1.SqlMeter m = pack.sql_meter.get(key);
				if (m==null) {
					m = new CounterPack1.SqlMeter();
					pack.sql_meter.put(key, m );
				}
				m.actx = meter.stat_sql.get(key);
			}
		}
	}
}
