/*
 * Starts, ends and annotates traced transactions for instrumented code, all through static hooks
 * that share the lazily created HTTP tracer, the configuration and the meter service. HTTP
 * requests enter through startHttpService or startHttpFilter, which call startHttp to create and
 * register a TraceContext and return a Stat handle; reject may then answer the request early, and
 * endHttpService turns the context into a TxRecord, classifies its error and sends it as a
 * ProfilePack. Non-HTTP entries use startService and endService with a LocalContext handle, and
 * startMethod/endMethod push and pop method steps on the thread's current context, auto-starting a
 * service when none exists. Most other hooks find the thread's context through
 * TraceContextManager.getLocalContext and do nothing when there is none.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.agent.stat.StatError;
import valvadex.error.CUSTOM_LEAK;
import valvadex.error.REQUEST_REJECT;
import valvadex.error.SLOW_TX;
import valvadex.error.STATUS_ERROR;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.service.WebMethod;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.ArrayUtil;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.ObjectUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TraceMain {
	/**
	 * Handle returned by startHttp and passed back into reject and endHttpService; it carries the
	 * context and the request/response objects so the end hook does not need to look up the
	 * thread's context.
	 */
	public static class Stat {
		public TraceContext ctx;
		public Object req;
		public Object res;
		public boolean isStaticContents;
		public Step step;
		public Object opt;

		public Stat(TraceContext ctx, Object req, Object res) {
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			this.ctx = ctx;
		}
	}

	/**
	 * Tracer chosen by HttpTraceFactory from the class loader of the first request seen; volatile
	 * so that a value published by initHttp under lock is visible to the unsynchronized null
	 * checks.
	 */
	private static volatile IHttpTrace http = null;

	/**
	 * Returns null without tracing when transactions are disabled or this thread already has a
	 * context. In the nested case it counts the re-entry and alerts once: with recursive_max 5,
	 * the sixth nested call raises the alert and recursive_alerted suppresses later ones. Failures
	 * are logged and null is returned, so the instrumented request still runs.
	 */
	public static Object startHttpService(Object req, Object res) {
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.recursive_exec++;
				if (ctx.recursive_exec > Configure.getInstance().recursive_max && ctx.recursive_alerted == false) {
					ctx.recursive_alerted = true;
					Alert.recursive(ctx.service_hash, ctx.service_name, ctx.remoteIp, ctx.recursive_exec);
				}
				return null;
			}
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("A118", 10, "fail to deploy ", t);
		}
		return null;
	}

	/**
	 * Same logic as startHttpService under another log code; when both a filter and a servlet are
	 * instrumented on one request, the second entry finds the context and starts nothing.
	 */
	public static Object startHttpFilter(Object req, Object res) {
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.recursive_exec++;
				if (ctx.recursive_exec > Configure.getInstance().recursive_max && ctx.recursive_alerted == false) {
					ctx.recursive_alerted = true;
					Alert.recursive(ctx.service_hash, ctx.service_name, ctx.remoteIp, ctx.recursive_exec);
				}
				return null;
			}
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("A119", 10, "fail to deploy ", t);
		}
		return null;
	}

	/**
	 * One shared instance; endHttpService and endService compare against it by identity to tell
	 * sendProfile the transaction was rejected.
	 */
	private static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * Returns REJECT after writing a notice to the response and ending the transaction, or null to
	 * let the request proceed. A blocked service/IP pair is checked first, then the count of
	 * active contexts; static content is never rejected.
	 */
	public static Object reject(Object stat, Object req, Object res) {
		if (ConfThrottle.throttle_enabled == false)
			return null;
		try {
			if (stat == null || req == null || res == null)
				return null;
			// The rejection writers below need the tracer, so it is created here if startHttp has
			// not done so.
			if (http == null)
				initHttp(req);
			Stat httpStat = (Stat) stat;
			if (httpStat.isStaticContents)
				return null;

			// Blocking is keyed by service hash and remote IP, but the ignore list can still
			// exempt the service or host.
			if (Throttle.isBlocking(httpStat.ctx.service_hash, httpStat.ctx.remoteIp)) {
				if (Throttle.isIgnoreBlocking(httpStat.ctx.service_hash, httpStat.ctx.service_name,
						httpStat.ctx.http_host_hash))
					return null;

				// Unknown modes fall through to the plain-text message.
				switch (ConfThrottle.throttle_blocked_mode) {
				case ConfThrottle.NOTICE_HTML:
					http.rejectHtml(res, ConfThrottle.throttle_blocked_html.contents);
					break;
				case ConfThrottle.NOTICE_FORWARD:
					http.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_blocked_forward, httpStat.ctx));
					break;
				default:
					http.rejectText(res, ConfThrottle.throttle_blocked_message);
					break;
				}

				// Ends the transaction with REJECT as its throwable, which endHttpService stores
				// as the exception and reports to sendProfile as a rejection.
				endHttpService(httpStat, REJECT);
				if (ConfThrottle.reject_event_enabled) {
					Alert.rejected(httpStat.ctx.service_hash, httpStat.ctx.service_name, httpStat.ctx.remoteIp);
				}
				return REJECT;
				// rejected by block
			} else if (TraceContextManager.size() > ConfThrottle.throttle_limit) {
				if (Throttle.isPassing(httpStat.ctx.service_hash, httpStat.ctx.service_name))
					return null;

				// rejected by throttle
				switch (ConfThrottle.throttle_rejected_mode) {
				case ConfThrottle.NOTICE_HTML:
					http.rejectHtml(res, ConfThrottle.throttle_rejected_html.contents);
					break;
				case ConfThrottle.NOTICE_FORWARD:
					http.rejectUrl(res, RejectUtil.getRejectUrl(ConfThrottle.throttle_rejected_forward, httpStat.ctx));
					break;
				default:
					http.rejectText(res, ConfThrottle.throttle_rejected_message);
					break;
				}
				endHttpService(httpStat, REJECT);
				if (ConfThrottle.reject_event_enabled) {
					Alert.rejected(httpStat.ctx.service_hash, httpStat.ctx.service_name, httpStat.ctx.remoteIp);
				}
				return REJECT;
			}

		} catch (Throwable t) {
			// Logs at most once per hour (3,600,000 ms) so a repeating failure does not flood the
			// log.
			long now = System.currentTimeMillis();
			if (now > last_log + 3600000) {
				last_log = now;
				Logger.println("A120", 10, "reject exception", t);
			}
		}
		return null;
	}

	static long last_log;

	/**
	 * Appends the configured query parameter and header values to the service name so transactions
	 * split by those values. Example: "/order" with parameter key "type"="a" and header key
	 * "h"="x" becomes "/order$type=a$h=x". The base name is inserted only before the first suffix,
	 * and the hash is recomputed only when something was appended.
	 */
	private static void addServiceName(TraceContext ctx, Object req) {
		try {
			if (conf._has_transaction_name_key == false)
				return;

			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = http.getParameter(req, conf.trace_transaction_name_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = http.getHeader(req, conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
				}
			}

			if (sb.length() > 0) {
				ctx.service_name = sb.toString();
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("A121", 10, t);
		}

	}

	private static MeterService meter = MeterService.getInstance();
	private static Object lock = new Object();

	/**
	 * Fills the thread, txid, start time and optional CPU/allocation baselines before registering
	 * the context and calling http.start. If http.start leaves service_name null, "Non-URI" is
	 * used so later hashing and text registration have a name. Start plugins are skipped for
	 * static content.
	 */
	private static Object startHttp(Object req, Object res) {
		if (http == null)
			initHttp(req);

		// Counted for every HTTP transaction started here, static content included.
		meter.arrival++;

		TraceContext ctx = new TraceContext(conf._profile_collecting_mode);

		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.resetStartTime();
		if (conf.trace_cpu_endpoint_enabled)
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if (conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

		TraceContextManager.start(ctx);

		http.start(ctx, req, res);
		if (ctx.service_name == null) {
			ctx.service_name = "Non-URI";
		}

		Stat stat = new Stat(ctx, req, res);
		stat.isStaticContents = ctx.isStaticContents;
		if (stat.isStaticContents == false) {
			PluginHttpServiceStart.process(ctx, req, res);
		}
		return stat;
	}

	/**
	 * Double-checked creation: the lock ensures only one tracer is built even when several first
	 * requests arrive together.
	 */
	private static void initHttp(Object req) {
		synchronized (lock) {
			if (http == null)
				http = HttpTraceFactory.create(req.getClass().getClassLoader());
		}
	}

	/**
	 * With a null stat, a throwable is attached to the thread's current context (its stack
	 * profiled only if it is the first exception), and with no throwable nothing happens. Static
	 * content is only unregistered. Otherwise the order is: http.end, name suffixes, exception,
	 * end plugins, unregistration, then building and sending the TxRecord.
	 */
	public static void endHttpService(Object stat, Throwable thro) {
		try {
			Stat httpStat = (Stat) stat;
			if (httpStat == null) {
				if (thro == null)
					return;
				try {
					TraceContext ctx = TraceContextManager.getLocalContext();
					if (ctx != null) {
						if (ctx.exception == null) {
							if (conf.profile_exception_stack) {
								ctx.profile(thro);
							}
						}
						ctx.exception = thro;
					}
				} catch (Throwable e) {
				}
				return;
			}

			TraceContext ctx = httpStat.ctx;
			if (ctx == null) {
				return;
			}

			if (httpStat.isStaticContents || ctx.isStaticContents) {
				TraceContextManager.end(ctx.tx_threading_id);
				return;
			}

			http.end(ctx, httpStat.req, httpStat.res);

			addServiceName(ctx, httpStat.req);

			if (ctx.exception == null && thro != null) {
				ctx.exception = thro;
				if (conf.profile_exception_stack) {
					ctx.profile(thro);
				}
			}

			PluginHttpServiceEnd.process(ctx, httpStat.req, httpStat.res);
			TraceContextManager.end(ctx.tx_threading_id);

			SecurityMaster secu = SecurityMaster.getInstance();

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			ProfilePack profile = new ProfilePack();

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

			// The deltas are taken only when a baseline was captured (>0) and are read for the
			// current thread, so they are meaningful only when this runs on the thread that
			// started the transaction.
			if (ctx.start_cpu > 0)
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			if (ctx.start_malloc > 0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			// Only one error source applies, in this order: an explicit error code, then an
			// exception (level 10 for configured business exceptions, otherwise 20), then a custom
			// leak, then an HTTP status. Example: status 503 with none of the others gives 503/100
			// = 5, recorded as STATUS_ERROR unless 503 is ignored globally or for this service.
			if (ctx.error != 0) {
				if (isIgnoreException(ctx.error) == false) {
					tx.error = ctx.error;
					tx.errorLevel = 20;
				}
			} else if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
				if (isBizException(ctx.exception)) {
					tx.errorLevel = 10;
					tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
							ctx.service_hash, ctx.profile, (byte) 0, 0);
				} else {
					tx.errorLevel = 20;
					tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
							ctx.service_hash, ctx.profile, (byte) 0, 0);
				}
			} else if (ctx.customLeak > 0) {
				tx.error = StatError.getInstance().addError(CUSTOM_LEAK.o, CUSTOM_LEAK.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
				tx.errorLevel = 20;
			} else if (conf.transaction_status_error_enable) {
				switch (ctx.status / 100) {
				case 4:
				case 5:
					if (conf.status_ignore.contains(ctx.status) == false
							&& ignoreStatus(ctx.status, ctx.service_hash) == false) {
						tx.error = StatError.getInstance().addError(STATUS_ERROR.o, "Status " + ctx.status,
								ctx.service_hash, null, (byte) 0, 0);
						tx.errorLevel = 20;
					}
					break;
				default:
					break;
				}
			}
			// Applies only when no error was set. Example: with a maximum of 8000 and elapsed
			// 9000, the transaction is marked SLOW_TX at level 20.
			if(conf.profile_error_tx_time_max > 0) {
				if (tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
					tx.error = StatError.getInstance().addError(SLOW_TX.o, SLOW_TX.o.getMessage(),
							ctx.service_hash, null, (byte) 0, 0);
					tx.errorLevel = 20;
				}
			}
			tx.domain = ctx.http_host_hash;
			tx.referer = ctx.referer;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.status = ctx.status;
			// The method name is mapped to its code through WebMethod.names and stored as a byte.
			if (ctx.http_method != null)
				tx.http_method = (byte) WebMethod.names.get(ctx.http_method);

			tx.fields = ctx.fields;
			MeterService.getInstance().add(tx, ctx);

			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			// The last argument is true only when the transaction was ended through reject.
			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);
		} catch (Throwable e) {
			Logger.println("TxHttpEnd", 10, e);
		}
	}

	/**
	 * Per-status sets of service hashes, so a status such as 404 can be ignored for the listed
	 * services only; a status with no set is never ignored here.
	 */
	private static boolean ignoreStatus(int status, int serviceHash) {
		IntSet set = conf.status_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(serviceHash);
	}

	/**
	 * Checks the text after the last dot against the configured extensions. Example: "/a/b.css"
	 * checks "css", while "style" (no dot) and ".css" (dot at index 0) return false.
	 */
	public static boolean isStaticContents(String serviceName) {
		int x = serviceName.lastIndexOf('.');
		if (x <= 0)
			return false;
		try {
			String ext = serviceName.substring(x + 1);
			return conf.isStaticContents(ext);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null when transactions are disabled or a context already exists; unlike the HTTP
	 * entries, nesting is not counted. service_name_mode can replace the given name with the class
	 * name (1), the method name (2), the first string argument (3) or the argument at
	 * service_name_index (4). The returned LocalContext has no step, which endService relies on.
	 */
	public static Object startService(String name, String className, String methodName, String methodDesc,
			Object _this, Object[] arg) {

		if (conf.transaction_enabled == false)
			return null;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();

			if (ctx != null) {
				return null;
			}
			// Counted after the nested-context check, so only a call that starts a transaction arrives.
			meter.arrival++;
			switch (conf.service_name_mode) {
			case 1:
				name = className;
				break;
			case 2:
				name = methodName;
				break;
			case 3:
				name = ServiceNameMode.getFirstString(arg);
				break;
			case 4:
				name = ServiceNameMode.getIndex(conf.service_name_index, arg);
				break;
			default:
				break;
			}

			ctx = new TraceContext(conf._profile_collecting_mode);
			ctx.thread = Thread.currentThread();
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
			ctx.resetStartTime();

			if (conf.trace_cpu_endpoint_enabled)
				ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			if (conf.trace_malloc_endpoint_enabled)
				ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

			ctx.txid = KeyGen.next();

			TraceContextManager.start(ctx);
			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));
			return new LocalContext(ctx, null);
		} catch (Throwable t) {
			Logger.println("A124", 10, t);
		}
		return null;
	}

	/**
	 * Follows the same order as endHttpService but has no HTTP status, domain, referer or method
	 * fields. The rejection flag comes from the stored exception's identity with REJECT rather
	 * than from the throwable argument.
	 */
	public static void endService(Object stat, Object returnValue, Throwable th) {

		try {
			LocalContext localCtx = (LocalContext) stat;

			if (localCtx == null)
				return;
			TraceContext ctx = localCtx.context;
			if (ctx == null) {
				return;
			}

			if (ctx.exception == null && th != null) {
				ctx.exception = th;
				if (conf.profile_exception_stack) {
					ctx.profile(th);
				}
			}

			PluginAppServiceEnd.process(ctx);
			TraceContextManager.end(ctx.tx_threading_id);

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			ProfilePack profile = new ProfilePack();

			TxRecord tx = new TxRecord();
			tx.txid = ctx.txid;
			tx.cipher = ParamSecurity.keyHash;

			tx.mcaller_pcode = ctx.mcaller_pcode;
			tx.mcaller_okind = ctx.mcaller_okind;
			tx.mcaller_oid = ctx.mcaller_oid;
			tx.custid = ctx.custid;

			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller = ctx.mcaller_txid;

			tx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.getElapsedTime();
			tx.service = ctx.service_hash;
			tx.ipaddr = ctx.remoteIp;
			tx.userid = ctx.userToken;
			tx.userAgent = ctx.userAgent;
			if (ctx.start_cpu > 0)
				tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			if (ctx.start_malloc > 0)
				tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.dbcTime = ctx.dbc_time;

			if (ctx.error != 0) {
				if (isIgnoreException(ctx.error) == false) {
					tx.error = ctx.error;
					tx.errorLevel = 20;
				}
			} else if (ctx.exception != null && isIgnoreException(ctx.exception) == false) {
				if (isBizException(ctx.exception)) {
					tx.errorLevel = 10;
					tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
							ctx.service_hash, ctx.profile, (byte) 0, 0);
				} else {
					tx.errorLevel = 20;
					tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
							ctx.service_hash, ctx.profile, (byte) 0, 0);
				}
			} else if (ctx.customLeak > 0) {
				tx.error = StatError.getInstance().addError(CUSTOM_LEAK.o, CUSTOM_LEAK.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
				tx.errorLevel = 20;
			}

			if(conf.profile_error_tx_time_max > 0) {
				if (tx.error == 0 && tx.elapsed > conf.profile_error_tx_time_max) {
					tx.error = StatError.getInstance().addError(SLOW_TX.o, SLOW_TX.o.getMessage(),
							ctx.service_hash, null, (byte) 0, 0);
					tx.errorLevel = 20;
				}
			}
			
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;

			MeterService.getInstance().add(tx, ctx);

			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			DataProfileAgent.sendProfile(ctx, profile, ctx.exception == REJECT);
		} catch (Throwable t) {
			Logger.println("A125", 10, t);
		}
	}

	/**
	 * Matches the String hashCode of the exact class name, so subclasses of a configured exception
	 * do not match.
	 */
	private static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions && conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	private static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions && conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * Tests the high half of the error code (BitUtil.getHigh) against the same set that
	 * isIgnoreException(Throwable) checks with class-name hashes.
	 */
	static boolean isIgnoreException(long error) {
		if (conf._enable_ignore_exceptions) {
			return conf.ignore_exceptions.contains(BitUtil.getHigh(error));
		}
		return false;
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * With a context, pushes a MethodStepX whose start time and optional CPU and allocation
	 * offsets are relative to the transaction's baselines, read by the context thread's id.
	 * Without a context, it can auto-start a service named by classMethod and mark its handle as a
	 * service, so endMethod ends the whole transaction instead of popping a step.
	 */
	public static Object startMethod(int hash, String classMethod) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			if (conf.trace_auto_transaction_enabled) {
				Object localContext = startService(classMethod, null, null, null, null, null);
				if (localContext != null) {
					((LocalContext) localContext).service = true;
					if (conf.trace_auto_transaction_backstack_enabled) {
						// Skips two stack frames, then stores the stack for
						// AutoServiceStartAnalyzer and also as a message step in the new
						// transaction's profile.
						String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
						AutoServiceStartAnalyzer.put(classMethod, stack);
						MessageStep m = new MessageStep();
						m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
						DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
						m.desc = stack;
						((LocalContext) localContext).context.profile.add(m);
					}
				}
				return localContext;
			}
			return null;
		}
		MethodStepX p = new MethodStepX();
		p.start_time = ctx.getElapsedTime();
		p.hash = hash;
		if (conf.profile_method_resource_enabled) {
			p.start_cpu = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			if (conf.trace_malloc_step_enabled)
				p.start_mem = (int) (SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
		}

		BuildPos.profileMethodPos(p, classMethod);

		ctx.profile.push(p);
		return new LocalContext(ctx, p);
	}

	/**
	 * Expects the object returned by startMethod. A service handle ends the transaction; otherwise
	 * the step's elapsed time is computed from the same clock as its start_time and the step is
	 * popped.
	 */
	public static void endMethod(Object localContext, Throwable thr) {
		if (localContext == null)
			return;

		LocalContext lctx = (LocalContext) localContext;

		if (lctx.service) {
			endService(lctx, null, thr);
			return;
		}

		MethodStepX step = (MethodStepX) lctx.step;
		if (step == null) {
			return;
		}

		TraceContext ctx = lctx.context;
		if (ctx == null) {
			return;
		}

		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);
	}

	/**
	 * Only the first exception of a transaction is stored, and only it gets a stack message; later
	 * calls return without changes. Example: with depth 3, the message is the exception's toString
	 * line followed by at most three frames.
	 */
	public static void methodError(String classMethod, Throwable thr) {
		if (thr == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (ctx.exception == null) {
			ctx.exception = thr;
			if (conf.profile_method_error_stack) {
				StackTraceElement[] se = thr.getStackTrace();
				StringBuffer sb = new StringBuffer();
				sb.append(thr.toString()).append("\n");
				for (int i = 0; i < se.length && i < conf.profile_method_error_depth; i++) {
					sb.append("\n\t").append(se[i]);
				}
				int hash = HashUtil.hash(classMethod);
				DataTextAgent.MESSAGE.add(hash, classMethod);
				MessageStep m = new MessageStep();
				m.hash = hash;
				m.desc = sb.toString();
				ctx.profile.add(m);
			}
			return;
		}
	}

	/**
	 * Renames and rehashes the current transaction; a null name or a missing context is ignored.
	 */
	public static void setServiceName(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || name == null) {
			return;
		}
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
	}

	/**
	 * Only lookup results that are DataSource instances are kept.
	 */
	public static void ctxLookup(Object _this, Object ctx) {
		if (ctx instanceof DataSource)
			LoadedContext.put(ctx);
	}

	/**
	 * The third argument is used as the step's description; calls with fewer than three arguments
	 * are ignored.
	 */
	public static void jspServlet(Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || arg.length < 3) {
			return;
		}
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("JSP");
		DataTextAgent.MESSAGE.add(step.hash, "JSP");
		step.desc = CastUtil.cString(arg[2]);
		ctx.profile.add(step);
	}

	public static void traceHelperStart(String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		PluginTraceHelperStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));
	}

	/**
	 * Unlike traceHelperStart, this passes the context to the plugin even when it is null.
	 */
	public static void traceHelperEnd(String className, String methodName, String methodDesc, Object _this, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		PluginTraceHelperEnd.process(ctx, new HookReturn(className, methodName, methodDesc, _this, rtn));
	}

	/**
	 * Ignored for static content. The stack is profiled only for the first exception, but unlike
	 * methodError each later exception replaces the stored one.
	 */
	public static void exception(Throwable t) {
		if (t == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (ctx.isStaticContents == false) {
			if (ctx.exception == null) {
				if (conf.profile_exception_stack) {
					ctx.profile(t);
				}
			}
			ctx.exception = t;
		}
	}

	/**
	 * Zero means not yet computed; on first use each capture hook computes its label hash and
	 * registers the label text once.
	 */
	private static int CAP_ARG = 0;

	public static void capArgs(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (CAP_ARG == 0) {
			CAP_ARG = HashUtil.hash("method-args");
			DataTextAgent.MESSAGE.add(CAP_ARG, "method-args");
		}
		// Failures are swallowed so that capturing never disturbs the traced method.
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_ARG;
			step.desc = toString(className, methodName, methodDesc, arg);
			ctx.profile.add(step);
		} catch (Throwable th) {
		}

	}

	private static int CAP_RETURN = 0;

	public static void capReturn(String className, String methodName, String methodDesc, Object _this, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (CAP_RETURN == 0) {
			CAP_RETURN = HashUtil.hash("method-return");
			DataTextAgent.MESSAGE.add(CAP_RETURN, "method-return");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_RETURN;
			step.desc = toStringRTN(className, methodName, methodDesc, rtn);
			ctx.profile.add(step);
		} catch (Throwable th) {
		}

	}

	private static int CAP_THIS = 0;

	public static void capThis(String className, String methodDesc, Object _this) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (CAP_THIS == 0) {
			CAP_THIS = HashUtil.hash("class-constructor");
			DataTextAgent.MESSAGE.add(CAP_THIS, "class-constructor");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = CAP_THIS;
			step.desc = toStringTHIS(className, methodDesc, _this);
			ctx.profile.add(step);
		} catch (Throwable th) {
		}

	}

	/**
	 * Produces "Cls.m [a,b]" with each argument cut to 80 characters by StringUtil.limiting; a
	 * null or empty array gives "Cls.m" with no brackets.
	 */
	private static String toString(String className, String methodName, String methodDesc, Object[] arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(".");
		sb.append(methodName);
		if (ArrayUtil.isEmpty(arg))
			return sb.toString();

		sb.append(" [");
		int max = arg.length;
		for (int i = 0; i < max; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(StringUtil.limiting(ObjectUtil.toString(arg[i]), 80));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Always adds the brackets, even when the return value is null.
	 */
	private static String toStringRTN(String className, String methodName, String methodDesc, Object arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(".");
		sb.append(methodName);
		sb.append(" [");
		sb.append(StringUtil.limiting(ObjectUtil.toString(arg), 80));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Produces "Cls [value]" with the object's text cut to 80 characters.
	 */
	private static String toStringTHIS(String className, String methodDesc, Object arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(className);
		sb.append(" [");
		sb.append(StringUtil.limiting(ObjectUtil.toString(arg), 80));
		sb.append("]");
		return sb.toString();
	}

	public static void log(String fullname) {
		Logger.println("MLOG", fullname);
	}

}
