/*
 * Records outbound HTTP client calls, socket connects and file opens as profile steps on the
 * calling thread's TraceContext. startHttpc builds an HttpcStepX, pushes it onto ctx.profile and
 * returns an HttpcContext that must be handed back to endHttpc. endHttpc fills in status, elapsed
 * time and error, feeds the meters and statistics, and then resets the per-call fields.
 * startSocket and endSocket are paired the same way through a LocalContext. Static counters keep a
 * two-window sampling rate that decides which contexts get a multi-trace id.
 */
package valvadex.agent.trace;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.error.HTTPC_ERROR;
import valvadex.error.SLOW_HTTPC;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

//MAIN-THREAD
public class TraceHttpc {

	/**
	 * Holds a trace context together with request and response objects; the one-argument
	 * constructor leaves req and res null.
	 */
	public static class Stat {
		public TraceContext ctx;
		public Object req;
		public Object res;

		public Stat(TraceContext ctx, Object req, Object res) {
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			this.ctx = ctx;
		}
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * Number of contexts that went through rate sampling in the current window, and how many of
	 * them were given an id.
	 */
	public static int mtrace_tot = 0;
	public static int mtrace_ok = 0;

	/**
	 * Counts from the previous window, copied in by resetMtraceRate, so the rate always covers two
	 * windows.
	 */
	public static int mtrace_tot_old = 0;
	public static int mtrace_ok_old = 0;

	// TODO Move File Hook to another module.
	static private int FILE_READ_OPEN;
	/**
	 * Message hashes computed on the first file open; zero means not yet computed.
	 */
	static private int FILE_WRITE_OPEN;

	/**
	 * Returns null when HTTP tracing is disabled, when there is no context, when a client call is
	 * already active, or when no helper matches the hook point; any Throwable is logged and null
	 * is returned.
	 */
	public static Object startHttpc(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		try {
			if (conf.httpc_enabled == false)
				return null;
			TraceContext ctx = TraceContextManager.getLocalContext();
			// A non-zero active_httpc_hash means an outer client call is still open, so inner
			// calls on the same context are not traced twice.
			if (ctx == null || ctx.active_httpc_hash != 0)
				return null;

			setRatedMtraceKey(ctx);
			HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);

			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, hookPoint);

			if (helper == null) {
				// Clears mcallee even on this path, so a stale callee cannot attach to a later
				// step.
				ctx.mcallee = 0;
				return null;
			}

			HttpcStepX step = new HttpcStepX();
			step.start_time = ctx.getElapsedTime();
			step.callee = ctx.mcallee;
			ctx.mcallee = 0;

			if (ctx.httpc_url != null) {
				step.url = HashUtil.hash(ctx.httpc_url);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
			}
			step.port = ctx.httpc_port;
			if (ctx.httpc_host != null) {
				step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
				DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
				// A host with no explicit port is recorded as port 80.
				if (step.port == 0)
					step.port = 80;
			}
			if (conf.profile_httpc_resource_enabled) {
				if (conf.trace_cpu_step_enabled)
					step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				if (conf.trace_malloc_step_enabled)
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
			BuildPos.profileHttpcPos(step, ctx.httpc_url);
			ctx.profile.push(step);

			// step.url is 0 when httpc_url was null, and then the guard above does not block
			// nested calls.
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;
			return new HttpcContext(ctx, step, hookPoint, helper);
		} catch (Throwable t) {
			Logger.println("A126", 10, t);
		}
		return null;
	}

	/**
	 * Compares the sampled share of both windows with mtrace_rate. For example, with a rate of 10
	 * and a total of 20: ok=1 gives 5 < 10, so true; ok=2 gives 10, so false. A total of 0 always
	 * gives false.
	 */
	public static boolean isMtraceSampleOk() {
		int total = mtrace_tot + mtrace_tot_old;
		float ok = mtrace_ok + mtrace_ok_old;

		return total <= 0 ? false : (ok * 100 / total < ConfMTrace.mtrace_rate) ? true : false;
	}

	/**
	 * Moves the current window into the _old slot and starts a new one.
	 */
	public static void resetMtraceRate() {
		mtrace_tot_old = mtrace_tot;
		mtrace_tot = 0;
		mtrace_ok_old = mtrace_ok;
		mtrace_ok = 0;
	}

	/**
	 * Runs at most once per context because of mtid_build_checked. A rate of 0 assigns no id, and
	 * a rate of 100 or more always assigns one. Otherwise the total is counted first and then the
	 * share check decides.
	 */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ConfMTrace.mtrace_enabled && ctx.mtid_build_checked == false) {
			ctx.mtid_build_checked = true;

			if (ConfMTrace.mtrace_rate == 0)
				return;
			if (ConfMTrace.mtrace_rate >= 100) {
				ctx.mtid = KeyGen.next();
			} else {
				try {
					mtrace_tot++;
					if (TraceHttpc.isMtraceSampleOk()) {
						mtrace_ok++;
						ctx.mtid = KeyGen.next();
					}
				} catch (Throwable e) {
				}
			}

		}
	}

	/**
	 * stat must be the HttpcContext returned by startHttpc; null is a no-op.
	 */
	public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
		if (stat == null)
			return;
		try {
			HttpcContext httpc_ctx = (HttpcContext) stat;
			TraceContext ctx = httpc_ctx.context;
			HttpcStepX step = (HttpcStepX) httpc_ctx.step;

			if (httpc_ctx.helper != null) {
				httpc_ctx.hookArgs.returnValue = returnValue;
				HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
				if (hs != null) {
					step.status = hs.status;
					if (conf.httpc_status_error_enable) {
						// Integer division picks the status class: 404 gives 4 and 503 gives 5,
						// while 2xx and 3xx match no case and are not errors.
						switch (step.status / 100) {
						case 4:
						case 5:
							if ((!conf.httpc_status_ignore.contains(step.status))
									&& (!ignoreStatus(step.status, step.url))) {
								step.error = StatError.getInstance().addError(HTTPC_ERROR.instance,
										hs.status_reason + "(status " + step.status + ")", ctx.service_hash,
										ctx.profile, (byte) 4, step.url);
								// Only the first error of the transaction is kept as ctx.error.
								if (ctx.error == 0)
									ctx.error = step.error;
								if (conf.httpc_event_enabled) {
									Alert.httpcStatus(step.host, step.port, step.url, ctx.httpc_url, step.status,
											hs.status_reason);
								}
							}
							break;
						}
					}
				}
			}

			step.elapsed = ctx.getElapsedTime() - step.start_time;
			// end exception
			if (step.error == 0 && thr != null) {
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 4, step.url);
				if (ctx.error == 0)
					ctx.error = step.error;
				if (conf.httpc_event_enabled) {
					Alert.httpcError(step.url, ctx.httpc_url, thr.getMessage());
				}
			}

			// HTTPC 예외 처리 추가
			if (step.error == 0 && step.elapsed > conf.profile_error_httpc_time_max) {
				// A call slower than profile_error_httpc_time_max is marked as an error only if it
				// has no other error.
				step.error = StatError.getInstance().addError(SLOW_HTTPC.o, SLOW_HTTPC.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 4, step.url);
				if (ctx.error == 0)
					ctx.error = step.error;
			}

			// Every finished call reaches the meter and the statistics, whether it failed or not.
			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);

			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);
			// An async context is closed instead of being reset; its step is not popped here.
			if (ctx.is_async_ctx) {
				TraceContextManager.closeAsync();
			} else {
				ctx.active_httpc_hash = 0;
				ctx.httpc_url = null;
				ctx.httpc_host = null;
				ctx.httpc_host_hash = 0;
				ctx.httpc_stime = 0;
				// Accumulates the count and total time of client calls for the transaction before
				// the step is popped.
				ctx.httpc_count++;
				ctx.httpc_time += step.elapsed;

				ctx.profile.pop(step);
			}
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}
	}

	/**
	 * Looks up the URL hashes to ignore for this status; an absent set means nothing is ignored.
	 */
	private static boolean ignoreStatus(int status, int url) {
		IntSet set = conf.httpc_status_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	/**
	 * Only InetSocketAddress is handled. Without a context the connection may still be logged to
	 * SocketTable with service and txid 0.
	 */
	public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
		if (!(addr instanceof InetSocketAddress)) // socks not supported.
			return null;

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			if (conf.trace_background_socket_enabled) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
				// getAddress returns null for an unresolved address, so ipaddr stays null.
				byte[] ipaddr = (host == null) ? null : host.getAddress();
				SocketTable.add(ipaddr, port, 0, 0);
			}
			return null;
		}

		try {
			// Stays true until endSocket clears it.
			ctx.socket_connecting = true;

			SocketStep step = new SocketStep();
			step.start_time = ctx.getElapsedTime();
			{
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
				step.ipaddr = (host == null) ? null : host.getAddress();
				step.port = port;
			}
			ctx.profile.push(step);

			return new LocalContext(ctx, step, socket);
		} catch (Throwable t) {
			Logger.println("A128", 10, "socket trace error", t);
		}
		return null;
	}

	//TODO Close Async
	public static void endSocket(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SocketStep step = (SocketStep) lctx.step;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (thr != null) {
				if (conf.profile_exception_stack)
					ctx.profile(thr);
				// Socket errors use type byte 0 and URL hash 0, unlike the HTTP errors, which use
				// 4 and the step's URL.
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 0, 0);
				if (ctx.error == 0)
					ctx.error = step.error;
			}

			ctx.socket_connecting = false;
			ctx.profile.pop(step);
			// The table entry is tagged with the transaction's service and txid.
			SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);
		} catch (Throwable t) {
			Logger.println("A129", 10, "socket trace close error", t);
		}
	}

	/**
	 * Adds a flat MessageStep rather than pushing one, so no matching end call is needed; a null
	 * file is shown as "null" and failures are ignored.
	 */
	public static void openWriteFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if (FILE_WRITE_OPEN == 0) {
			FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
			DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
		}

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_WRITE_OPEN;
			step.desc = (file == null) ? "null" : file.toString();
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
		return;
	}

	public static void openReadFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		try {
			if (FILE_READ_OPEN == 0) {
				FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
				DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_READ_OPEN;
			step.desc = (file == null) ? "null" : file.toString();
			ctx.profile.add(step);
		} catch (Throwable e) {

		}
		return;
	}

	/**
	 * Wraps the stream only when socket timeout tracing is enabled; otherwise the original stream
	 * is returned unchanged.
	 */
	public static InputStream getSocketInputStream(InputStream in, Socket sock) {
		if (conf.trace_socket_timeout_enabled) {
			return new SocketInputStreamWrap(in, sock);
		}
		return in;
	}

}
