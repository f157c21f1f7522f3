/*
 * Takes a finished transaction trace and its profile pack, folds the transaction into per-service
 * statistics, and decides whether the full step profile is sent through DataPackSender.
 * sendProfile also feeds remote-IP, user-agent, domain, referer and cross-trace caller counters.
 * It limits rejected traces to one per second, runs the blocking detector, and hands each TxRecord
 * it does not send to pickupGarbageTx. sendProfileSimple does only the login and per-service
 * accounting plus the basetime filter, and simply returns when it skips a profile. Both use
 * TransactionRec.profiled so that the first transaction recorded for a service is never dropped by
 * the basetime filter.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.BizMonHelpThread;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class DataProfileAgent {
	private static Configure conf = Configure.getInstance();
	/**
	 * Time in milliseconds of the last rejected profile let through; it is shared by all callers
	 * of sendProfile.
	 */
	private static long last_reject = 0;

	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		StatRemoteIp.getInstance().incRemoteIp(ctx.remoteIp);
		StatUserAgent.getInstance().incUserAgent(ctx.userAgent);
		TxRecord tx = profile.transaction;
		if (ctx.login != null) {
			// The record carries only the hash of the login, and the hash-to-text pair is
			// registered with DataTextAgent.LOGIN.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				TimeCount tc = StatTranxLogin.getInstance().getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					// An errorLevel of 20 or above counts as an error in every counter this class
					// updates.
					if (tx.errorLevel >= 20)
						tc.error++;
					tc.time += tx.elapsed;
				}
			}
		}
		// Domain and referer buckets are skipped when their hash is 0.
		if (ConfStat.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = StatTranxDomain.getInstance().getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		if (ConfStat.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = StatTranxReferer.getInstance().getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		if (ConfMTrace.stat_mtrace_enabled && ctx.mcaller_pcode != 0) {
			StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
			key.caller_pcode = ctx.mcaller_pcode;
			key.caller_okind = ctx.mcaller_okind;
			// The caller spec is hashed and registered as text only when it is non-empty.
			// caller_url and url are always part of the key, so calls from one caller URL to
			// different services land in separate buckets.
			tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
			if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
				tx.mcaller_spec = key.caller_spec = HashUtil.hash(ctx.mcaller_spec);
				DataTextAgent.MTRACE_SPEC.add(key.caller_spec, ctx.mcaller_spec);
			}
			tx.mcaller_url = key.caller_url = ctx.mcaller_url_hash;
			key.url = ctx.service_hash;
			TimeCount tc = StatTranxMtCaller.getInstance().getService(key);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		// Aggregates the transaction whether or not its profile is later sent, and time_max keeps
		// the largest elapsed value seen.
		TransactionRec stat = StatTranx.getInstance().getService(tx.service);
		// When StatTranx returns null, no sampling is applied and the trace goes straight on to
		// blocking detection and sending.
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= 20)
				stat.error++;
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max) {
				stat.time_max = tx.elapsed;
			}
			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;
			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;
			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;
			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;
			if (rejected) {
				// at most one rejected profile per second is sent
				long now = System.currentTimeMillis();
				// Example: with last_reject at 10000, a rejected trace at 10400 is dropped because
				// 10400 < 11000. One at 11000 is sent and moves last_reject to 11000.
				if (now < last_reject + 1000) {
					pickupGarbageTx.add(tx);
					return;
				}
				last_reject = now;
			} else {
				if (stat.profiled) {
					// Once a service has been profiled, a trace is dropped only if all three hold:
					// it is under profile_basetime; it has mtid 0 or is under mtrace_basetime; and
					// error concern is off or it has no error. Example with profile_basetime 2000:
					// a 500 ms error-free trace with mtid 0 is dropped, while a 2500 ms one is
					// sent.
					if (tx.elapsed < conf.profile_basetime
							&& (ctx.mtid == 0 || tx.elapsed < ConfMTrace.mtrace_basetime)
							&& (conf.profile_concern_error_enabled == false || tx.errorLevel < 20)) {
						pickupGarbageTx.add(tx);
						return;
					}
				}
			}

			// Reached only by traces that passed sampling, so a service counts as profiled from
			// its first kept trace onward.
			stat.profiled = true;
		}

		// Runs for every trace that passed sampling, even when profile_enabled is false.
		if(ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time){
			BlockingDetect.getInstance().
			add(ctx.service_hash, ctx.service_name, ctx.start_time, tx.elapsed);
		}
		
		// Statistics and blocking detection have already run at this point, so disabling profiles
		// stops only the step upload.
		if (conf.profile_enabled == false) {
			pickupGarbageTx.add(tx);
			return;
		}

		Step[] steps = ctx.profile.getSteps();

		// Failures while attaching steps or queuing the pack are printed and swallowed, so they do
		// not propagate to the caller.
		try {
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			DataPackSender.send(profile);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Lighter variant with no remote-IP, user-agent, domain, referer, cross-trace, blocking or
	 * profile_enabled handling. A trace with an error is always sent here, whatever
	 * profile_concern_error_enabled says, and a skipped trace is not passed to pickupGarbageTx.
	 */
	public static void sendProfileSimple(TraceContext ctx, ProfilePack profile) {
		TxRecord transaction = profile.transaction;
		if (ctx.login != null) {
			transaction.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(transaction.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				TimeCount tc = StatTranxLogin.getInstance().getService(transaction.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (transaction.errorLevel >= 20)
						tc.error++;
					tc.time += transaction.elapsed;
				}
			}
		}

		TransactionRec stat = StatTranx.getInstance().getService(transaction.service);
		if (stat != null) {
			stat.count++;
			if (transaction.errorLevel >= 20)
				stat.error++;
			stat.time_sum += transaction.elapsed;
			if (transaction.elapsed > stat.time_max) {
				stat.time_max = transaction.elapsed;
			}
			stat.sql_count += transaction.sqlCount;
			stat.sql_time += transaction.sqlTime;
			stat.sql_fetch += transaction.sqlFetchCount;
			stat.sql_fetch_time += transaction.sqlFetchTime;
			stat.httpc_count += transaction.httpcCount;
			stat.httpc_time += transaction.httpcTime;
			stat.malloc_sum += transaction.malloc;
			stat.cpu_sum += transaction.cpuTime;
			if (stat.profiled) {
				if (transaction.elapsed < conf.profile_basetime
						&& transaction.errorLevel < 20
						&& (ctx.mtid == 0 || transaction.elapsed < ConfMTrace.mtrace_basetime))
					return;
			}
			stat.profiled = true;
		}

		Step[] steps = ctx.profile.getSteps();

		try {
			transaction.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			DataPackSender.send(profile);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Receives every TxRecord that sendProfile decides not to send.
	 */
	static BizMonHelpThread pickupGarbageTx = BizMonHelpThread.getInstance();
}
