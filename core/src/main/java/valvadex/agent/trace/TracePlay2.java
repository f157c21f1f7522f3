package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.proxy.Play2TraceFactory;
import valvadex.agent.stat.StatError;
import valvadex.error.CUSTOM_LEAK;
import valvadex.error.REQUEST_REJECT;
import valvadex.error.SLOW_TX;
import valvadex.error.STATUS_ERROR;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.util.DateUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * Entry points of the Play 2 hooks (HttpPlay2MV, Play2RejectASM). A Play action call opens an
 * asynchronous transaction that IPlay2Trace fills from the Java Http$Context or the Scala Request;
 * it ends when the action's result completes (IPlay2Trace.end runs the PrePost), when the action
 * throws, or when reject() answers for it.
 */
public class TracePlay2 {
	private static Configure conf = Configure.getInstance();
	private static volatile IPlay2Trace play2 = null;
	private static Object lock = new Object();
	private static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * Returns the transaction's context as the handle for end(), or null when an action of the
	 * same request already opened one on this thread.
	 */
	public static Object start(Object req) {
		if (conf.transaction_enabled == false || req == null)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && ctx.closed == false)
				return null;
			if (play2 == null) {
				synchronized (lock) {
					if (play2 == null)
						play2 = Play2TraceFactory.create(req.getClass().getClassLoader());
				}
			}
			MeterService.getInstance().arrival++;

			ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.txid = KeyGen.next();
			ctx.resetStartTime();
			if (conf.trace_cpu_endpoint_enabled)
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if (conf.trace_malloc_endpoint_enabled)
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
			TraceContextManager.startAsync(ctx);

			play2.start(ctx, req);
			if (ctx.service_name == null)
				ctx.service_name = "Non-URI";
			return ctx;
		} catch (Throwable t) {
			Logger.println("A118", 10, "fail to deploy ", t);
		}
		return null;
	}

	/**
	 * Called when the action returns (thr null) or throws (result null). The thread is released
	 * from the transaction, which ends now on a throw, else when the result completes; the value
	 * returned stands for the action's result.
	 */
	public static Object end(Object stat, Object result, Throwable thr) {
		if (stat == null)
			return result;
		final TraceContext ctx = (TraceContext) stat;
		try {
			TraceContextManager.endLocalThreading(ctx);
			if (thr != null) {
				endTx(ctx, thr);
				return null;
			}
			return play2.end(ctx, result, new PrePost() {
				public void post() {
					endTx(ctx, null);
				}
			});
		} catch (Throwable t) {
			Logger.println("TxHttpEnd", 10, t);
		}
		return result;
	}

	/**
	 * Returns null to let the request go on, or the Play result that blocking or throttling
	 * answers with, after ending the transaction of this thread as rejected.
	 */
	public static Object reject() {
		if (ConfThrottle.throttle_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null || ctx.closed || ctx.isStaticContents || play2 == null)
				return null;
			Object result;
			if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
				if (Throttle.isIgnoreBlocking(ctx.service_hash, ctx.service_name, ctx.http_host_hash))
					return null;
				switch (ConfThrottle.throttle_blocked_mode) {
				case ConfThrottle.NOTICE_HTML:
					result = play2.rejectHtml(ConfThrottle.throttle_blocked_html.contents);
					break;
				case ConfThrottle.NOTICE_FORWARD:
					result = play2.rejectUrl(RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, ctx));
					break;
				default:
					result = play2.rejectText(ConfThrottle.throttle_blocked_message);
					break;
				}
			} else if (TraceContextManager.size() > ConfThrottle.throttle_limit) {
				if (Throttle.isPassing(ctx.service_hash, ctx.service_name))
					return null;
				switch (ConfThrottle.throttle_rejected_mode) {
				case ConfThrottle.NOTICE_HTML:
					result = play2.rejectHtml(ConfThrottle.throttle_rejected_html.contents);
					break;
				case ConfThrottle.NOTICE_FORWARD:
					result = play2.rejectUrl(RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, ctx));
					break;
				default:
					result = play2.rejectText(ConfThrottle.throttle_rejected_message);
					break;
				}
			} else {
				return null;
			}
			endTx(ctx, REJECT);
			if (ConfThrottle.reject_event_enabled)
				Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
			return result;
		} catch (Throwable t) {
			Logger.println("A120", 10, "reject exception", t);
		}
		return null;
	}

	private static void endTx(TraceContext ctx, Throwable thro) {
		try {
			if (ctx.closed)
				return;
			ctx.closed = true;
			TraceContextManager.endAsync(ctx.tx_threading_id);
			if (ctx.isStaticContents)
				return;
			if (ctx.exception == null && thro != null) {
				ctx.exception = thro;
				if (conf.profile_exception_stack)
					ctx.profile(thro);
			}
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;
			tx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.getElapsedTime();
			tx.service = ctx.service_hash;
			tx.ipaddr = ctx.remoteIp;
			tx.userid = ctx.userToken;
			tx.userAgent = ctx.userAgent;
			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;
			tx.custid = ctx.custid;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;
			tx.cipher = ParamSecurity.keyHash;
			// Thread counters only mean something when the transaction ends on the thread it began on.
			if (ctx.start_cpu > 0 && ctx.thread == Thread.currentThread())
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			if (ctx.start_malloc > 0 && ctx.thread == Thread.currentThread())
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// The same precedence as TraceMain.endHttpService: error code, exception, custom leak,
			// status, then a slow transaction.
			if (ctx.error != 0) {
				if (TraceMain.isIgnoreException(ctx.error) == false) {
					tx.error = ctx.error;
					tx.errorLevel = 20;
				}
			} else if (ctx.exception != null && isListed(conf._enable_ignore_exceptions, conf.ignore_exceptions, ctx.exception) == false) {
				tx.errorLevel = (byte) (isListed(conf._enable_biz_exceptions, conf.biz_exceptions, ctx.exception) ? 10 : 20);
				tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
						ctx.service_hash, ctx.profile, (byte) 0, 0);
			} else if (ctx.customLeak > 0) {
				tx.error = StatError.getInstance().addError(CUSTOM_LEAK.o, CUSTOM_LEAK.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
				tx.errorLevel = 20;
			} else if (conf.transaction_status_error_enable && (ctx.status / 100 == 4 || ctx.status / 100 == 5)) {
				IntSet set = conf.status_ignore_set.get(ctx.status);
				if (conf.status_ignore.contains(ctx.status) == false && (set == null || set.contains(ctx.service_hash) == false)) {
					tx.error = StatError.getInstance().addError(STATUS_ERROR.o, "Status " + ctx.status,
							ctx.service_hash, null, (byte) 0, 0);
					tx.errorLevel = 20;
				}
			}
			if (conf.profile_error_tx_time_max > 0 && tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
				tx.error = StatError.getInstance().addError(SLOW_TX.o, SLOW_TX.o.getMessage(), ctx.service_hash, null,
						(byte) 0, 0);
				tx.errorLevel = 20;
			}
			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.status = ctx.status;
			if (ctx.http_method != null)
				tx.http_method = (byte) WebMethod.names.get(ctx.http_method);
			tx.fields = ctx.fields;
			MeterService.getInstance().add(tx, ctx);

			ProfilePack profile = new ProfilePack();
			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);
		} catch (Throwable e) {
			Logger.println("TxHttpEnd", 10, e);
		}
	}

	private static boolean isListed(boolean enabled, IntSet set, Throwable ex) {
		return enabled && set.contains(ex.getClass().getName().hashCode());
	}
}
