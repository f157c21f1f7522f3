/*
 * Fills one counter pack per call with service-level metrics. It drains the current MeterService
 * bucket, copies counts, time sums, errors and apdex tallies into the pack, and derives
 * per-transaction averages of DB connection, SQL and HTTP call time. When enabled, caller meters
 * from MeterService and MeterActiveX are merged into the pack's per-OID and per-PKIND maps. The
 * arrival rate and a smoothed tps and response time are taken from the pack's duration, the
 * profile base time may be retuned from that tps, and the drained bucket's hitmap is sent before
 * ad hoc request maps are processed.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.AdHocReqMapManager;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.PKIND;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.ref.INT;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;
import valvadex.util.ThreadUtil;

public class ServiceTransaction implements ICounterTask {

	/**
	 * The meter returned by getInstance is discarded; the call is made only for whatever
	 * getInstance does on first use.
	 */
	public ServiceTransaction() {
		MeterService.getInstance();
	}

	Configure conf = Configure.getInstance();
	
	/**
	 * Static, so every ServiceTransaction instance feeds and reads the same rolling tps and
	 * response-time history.
	 */
	static MeterTpsResp avg30 = new MeterTpsResp();

	public void process(CounterPack1 p) {
		
		MeterService meterService = MeterService.getInstance();
		
		// The bucket is taken and reset in one call, so transactions recorded after this point
		// count toward the next pack.
		MeterService.Bucket b = meterService.getAndResetBucket();
		
		ThreadUtil.sleep(1);

		int tx_count = b.count.get();
		p.service_count = tx_count;
		// With no transactions, time sum, errors, apdex and the per-call averages are left
		// untouched on the pack, which also keeps the divisions below from dividing by zero.
		if (tx_count > 0) {
			p.service_time_sum = b.timesum;
			p.service_error = b.error;

			p.apdex_satisfied = b.count_satisfied;
			p.apdex_tolerated = b.count_tolerated;
			p.apdex_total = tx_count;

			// Logs only when satisfied plus tolerated exceeds the total, printing both the pack
			// values and the bucket values with the pack's pcode and oid.
			if(ConfApdex.debug_apdex_enabled) {
				if(p.apdex_satisfied + p.apdex_tolerated > p.apdex_total) {
					StringBuffer sb = new StringBuffer();
					sb.append("s="+p.apdex_satisfied+" t="+p.apdex_tolerated+" c="+p.apdex_total);
					sb.append(" os="+b.count_satisfied+" ot="+b.count_tolerated+" oc="+tx_count);
					sb.append(" pcode="+p.pcode+" oid="+p.oid);
					
					Logger.println("apdex", sb.toString());
				}
			}

			// Per-transaction averages in float; e.g. a dbcSum of 500 over 4 transactions gives
			// 125.0.
			p.tx_dbc_time = b.dbcSum / (float) tx_count;
			p.tx_sql_time = b.sqlSum / (float) tx_count;
			p.tx_httpc_time = b.httpcSum / (float) tx_count;
		}
		if(conf.tx_caller_meter_enabled) {
			tx_caller_meter(p);
		}
		if(conf.actx_meter_enabled){
			tx_caller_actx_meter(p);
		}
		// A duration of zero or less skips both the arrival rate and the avg30 update, so
		// meterService.arrival keeps accumulating until a pass with a positive duration.
		if (p.duration > 0) {
			
			// transaction arrival rate
			double arrival = meterService.arrival;
			meterService.arrival = 0;
			// e.g. 30 arrivals over a duration of 10 give an arrival rate of 3.0.
			p.arrival_rate = (float) (arrival / p.duration);
			
			double tps = (double) tx_count / p.duration;
			// Mean response time, 0 when nothing ran; e.g. 20 transactions over duration 10 give
			// tps 2.0, and a timesum of 4000 gives rtime 200.
			double rtime = tx_count == 0 ? 0 : (double) b.timesum / tx_count;
			avg30.add(tps, rtime);
		}

		// The pack reports the avg30 result, not this interval's raw tps, and it is set even when
		// the duration check above failed.
		MeterTpsResp.Bucket bk = avg30.getAvg(30);
		p.tps = (float) bk.tps;
		p.resp_time = (int) bk.rtime;

		// tps under 20 sets 0, 20 up to below 1000 sets 400 plus the whole tps (e.g. tps 250.7
		// gives 650), and 1000 or more sets 1500.
		if (conf.auto_profile_basetime) {
			if (p.tps < 20) {
				conf.profile_basetime = 0;
			} else if (p.tps < 1000) {
				conf.profile_basetime = 400 + (int) p.tps;
			} else {
				conf.profile_basetime = 1500;
			}
		}
		// The hitmap is stamped with the pack time and sent only outside BSM mode.
		if (Configure.MODE_BSM == false) {
			b.hitmap.time = p.time;
			DataPackSender.send(b.hitmap);
		}

		AdHocReqMapManager.process();
	}

	/**
	 * Copies up to 300 entries each from the per-OID and per-PKIND caller stats into new maps on
	 * the pack, plus the unknown-caller totals, then resets the stats and calls
	 * TraceContext.updatePOID. It replaces the pack's maps, so it must run before
	 * tx_caller_actx_meter, which adds into whatever maps already exist.
	 */
	private void tx_caller_meter(CounterPack1 p) {
		MeterService meter = MeterService.getInstance();
		if (meter.statByOID.size() > 0) {
			p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			IntEnumer en = meter.statByOID.keys();
			// At most 300 keys are copied per call; resetStat below is called regardless of how
			// many were copied.
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				MeterService.BucketSimple b = meter.statByOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_oid_meter.put(key, m);
			}
		}
		if (meter.statByPKIND.size() > 0) {
			p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			Enumeration<PKIND> en = meter.statByPKIND.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPKIND.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_group_meter.put(key, m);
			}
		}
		// The unknown-caller meter is set on every call, even when both maps were empty.
		p.txcaller_unknown = new CounterPack1.TxMeter();
		p.txcaller_unknown.count = meter.unknown.count;
		p.txcaller_unknown.error = meter.unknown.error;
		p.txcaller_unknown.time = meter.unknown.timesum;

		meter.resetStat();

		TraceContext.updatePOID();
	}

	/**
	 * Merges active-transaction counts from MeterActiveX into the same per-OID and per-group maps,
	 * creating maps and TxMeter entries only where missing and setting just their actx. A null
	 * statByOid returns at once, leaving the unknown actx unset as well. Its source stats are not
	 * reset here.
	 */
	private void tx_caller_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		if(meter.statByOid == null){
			return;
		}
		if (meter.statByOid.size() > 0) {
			if (p.txcaller_oid_meter == null) {
				p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			}
			IntEnumer en = meter.statByOid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				CounterPack1.TxMeter m = p.txcaller_oid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_oid_meter.put(key, m);
				}
				// The per-OID value is assigned directly, while per-group values below are INT
				// holders unwrapped after a null check.
				m.actx = meter.statByOid.get(key);
			}
		}
		if (meter.statByGroup.size() > 0) {
			if (p.txcaller_group_meter == null) {
				p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			}
			Enumeration<PKIND> en = meter.statByGroup.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				CounterPack1.TxMeter m = p.txcaller_group_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					p.txcaller_group_meter.put(key, m);
				}
				INT num = meter.statByGroup.get(key);
				if (num != null) {
					m.actx = num.value;
				}
			}
		}
		// Created here when caller metering was off and no earlier step made it.
		if(p.txcaller_unknown == null) {
			p.txcaller_unknown = new CounterPack1.TxMeter();
		}
		p.txcaller_unknown.actx = meter.unknown;
	}
}
