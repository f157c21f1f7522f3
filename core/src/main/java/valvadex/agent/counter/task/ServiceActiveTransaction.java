/*
 * Walks every live trace context once per counter tick. Each context is counted by elapsed-time
 * band and by what it is waiting on, and may feed the active-X meter and business monitoring.
 * Contexts past the configured limits can have their thread stopped or their transaction ended as
 * lost. Counts go into the pack, and business-monitoring data is sent even if the walk throws.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.LongtimeActiveWarning;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.BizMonActiveTx;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.error.LOST_TRACE;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;

public class ServiceActiveTransaction implements ICounterTask {
	Configure conf = Configure.getInstance();
	public ServiceActiveTransaction() {
		// Creates the dump singletons up front so they exist before the first tick.
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();
		ThreadDump.getInstance();
	}

	public void process(CounterPack1 pack) {
		
		BizMonActiveTx biz = null;
		try {
			// Three bands: under the context's yellow time, from yellow to red, and at or over
			// red.
			pack.active_tx_slice = new short[3];
	
			Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
			// Null when tx_active_timeout is 0 or less, which turns timeout ending off.
			ArrayList<TraceContext> terminate = (conf.tx_active_timeout <= 0 ? null : new ArrayList<TraceContext>());
			// A thread dump fires once the active count reaches thread_dump_actx.
			if (conf.thread_dump_enabled && conf.thread_dump_actx > 0 && TraceContextManager.size() >= conf.thread_dump_actx) {
				ThreadDump.trigger();
			}
			MeterActiveX activeX = null;
			if (conf.actx_meter_enabled) {
				activeX = MeterActiveX.getInstance();
				// Cleared each tick so the meter holds only this walk's counts.
				activeX.reinit();
			}
			if (conf.bizmon_enabled) {
				if (TraceContextManager.size() > 0)
					biz = new BizMonActiveTx();
			}
            // Five slots, indexed by the branch taken in countingStatus.
            pack.active_stat = new short[5];
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx == null)
					continue;
				// Closed contexts are released through endAsync and are not counted.
				if (ctx.closed) {
					TraceContextManager.endAsync(ctx.tx_threading_id);
					continue;
				}
	
				int timeDiv = 0;
				int statDiv = 0;
				
				int elapsed = ctx.getElapsedTime();
				// Thresholds are per context; e.g. yellow 3000, red 8000 and elapsed 5000 land in
				// slice[1] with TIME_3.
				if (elapsed < ctx.trace_active_transaction_yellow_time) {
					timeDiv = ActDef.TIME_0;
					pack.active_tx_slice[0]++;
				} else if (elapsed < ctx.trace_active_transaction_red_time) {
					timeDiv = ActDef.TIME_3;
					pack.active_tx_slice[1]++;
				} else {
					timeDiv = ActDef.TIME_8;
					pack.active_tx_slice[2]++;
				}
				pack.active_tx_count++;
	
				if (activeX != null) {
					activeX.addTx(ctx.mcaller_pcode, ctx.mcaller_okind, ctx.mcaller_oid);
					int httpc_host_hash = ctx.httpc_host_hash;
					// A transaction with an HTTP-call host is counted only against that host;
					// otherwise it is counted against its SQL connection, if any.
					if (httpc_host_hash != 0) {
						activeX.addHttpc(httpc_host_hash);
					} else {
						SqlStepX sql = ctx.sql;
						if (sql != null) {
							activeX.addSql(sql.dbc);
						}
					}
				}
				statDiv = countingStatus(ctx, pack);
				
				if (biz != null)
					biz.addActiveTx(ctx.service_hash, timeDiv, statDiv);

				// Killing needs a limit of at least 1000 ms that elapsed exceeds; an empty domain
				// list applies the kill to every host.
				if (conf.auto_thread_kill_elapsed >= 1000 
					&& conf.auto_thread_kill_elapsed < elapsed) {
				    try { 
				    	if (conf.auto_thread_kill_domain.size()==0 || 
				    			conf.auto_thread_kill_domain.contains(ctx.http_host_hash)) {
							// The flag makes the stop, alert and log happen once per context, even
							// across ticks.
							if (!ctx.thread_auto_killed) {
								ctx.thread_auto_killed = true;
								if (ctx.thread != null)
									ctx.thread.stop();
								long thrid = ctx.thread == null ? 0 : ctx.thread.getId();
								String tname = ctx.thread == null ? "unknown" : ctx.thread.getName();
								String msg = "Auto thread killed url=" + ctx.service_name + " thread=[" + thrid + "] " + tname
										+ " elapsed=" + elapsed;
								if (conf.auto_thread_kill_warning_enabled) {
									Alert.autoThreadKill(ctx.service_name, thrid, tname, elapsed, msg);
								}
								Logger.info("THREAD-KILL", msg);
							}
						}
					} catch (Throwable t) {
						Logger.println("THREAD-KILL", 10, "auto thread killed url=" + ctx.service_name, t);
					}
				}
	
				if (terminate != null) {
					if (elapsed >= conf.tx_active_timeout) {
						terminate.add(ctx);
					}
				}
				MeterUsers.addActive(ctx.userToken);
			}
			// Ended after the walk so that ending does not happen while the enumeration is in
			// progress.
			if (terminate != null) {
				for (int i = 0; i < terminate.size(); i++) {
					TraceContext ctx = terminate.get(i);
					TxTrace.endTx(ctx, LOST_TRACE.instance);
				}
			}
		} finally {
			if (biz != null)
				biz.sendActive(pack.time);
		}
		if (conf.long_active_alert_limit > 0) {
			LongtimeActiveWarning.getInstance();
		}
	}

	/**
	 * Priority order: open SQL, then active HTTP call, then DB connection opening, then socket
	 * connecting, else plain method; each context lands in exactly one slot.
	 */
	private int countingStatus(TraceContext ctx,CounterPack1 pack) {
		int statDiv ;
		if (ctx.sql!=null) {
			statDiv = ActDef.STAT_SQL;
			pack.active_stat[1]++;
		}else if ( ctx.active_httpc_hash!=0) { // httpc
			statDiv = ActDef.STAT_HTTPC;
			pack.active_stat[2]++;
		}else if ( ctx.db_opening ) { 
			statDiv = ActDef.STAT_DBC ;
			pack.active_stat[3]++;
		} else if ( ctx.socket_connecting ) {
			statDiv = ActDef.STAT_SOCKET;
			pack.active_stat[4]++;
		} else {
			statDiv=ActDef.STAT_METHOD ;
			pack.active_stat[0]++;
		}
		return statDiv;
	}
}
