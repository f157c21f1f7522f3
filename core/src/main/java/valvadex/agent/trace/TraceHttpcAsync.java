/*
 * Provides the same HTTP client, socket and file-open hooks as TraceHttpc, but takes the context
 * from TraceContextManager.getCurrentAsyncContext. startHttpc/endHttpc and startSocket/endSocket
 * are paired through the returned context object in the same way. Sampling uses TraceHttpc's
 * shared counters. The status check differs: any status of 400 or more with a non-null reason
 * counts as an error. There is no httpc_status_error_enable switch and no ignore list.
 */
package valvadex.agent.trace;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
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
import valvadex.util.SysJMX;

public class TraceHttpcAsync {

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

	// TODO Move File Hook to another module.
	static private int FILE_READ_OPEN;
	/**
	 * Message hashes computed on the first file open; zero means not yet computed. They are kept
	 * separate from TraceHttpc's copies.
	 */
	static private int FILE_WRITE_OPEN;

	/**
	 * Returns null when tracing is disabled, when there is no async context, when a call is
	 * already active, or when no helper matches; Throwables are logged.
	 */
	public static Object startHttpc(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		try {
			if (conf.httpc_enabled == false)
				return null;

			TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
			if (ctx == null || ctx.active_httpc_hash != 0)
				return null;

			// Shares TraceHttpc's static counters, so sync and async calls together make up one
			// sampling window.
			TraceHttpc.setRatedMtraceKey(ctx);
			HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);

			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, hookPoint);

			if (helper == null) {
				// Clears mcallee so a stale callee cannot attach to a later step.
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
				// A host without a port defaults to 80.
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

			// Blocks nested calls only when step.url is non-zero.
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;
			return new HttpcContext(ctx, step, hookPoint, helper);
		} catch (Throwable t) {
			Logger.println("A126", 10, t);
		}
		return null;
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
					// For example, 404 with the reason "Not Found" records "Not Found (code 404)".
					// A 404 with a null reason records nothing here, but the exception or slowness
					// checks below may still flag it.
					if (hs.status >= 400 && hs.status_reason != null) {
						step.error = StatError.getInstance().addError(HTTPC_ERROR.instance,
								hs.status_reason + " (code " + hs.status + ")", ctx.service_hash, ctx.profile,
								(byte) 4, step.url);

						// Only the first error of the transaction is kept as ctx.error.
						if (ctx.error == 0)
							ctx.error = step.error;
						if (conf.httpc_event_enabled) {
							Alert.httpcStatus(step.host, step.port, step.url, ctx.httpc_url, hs.status,
									hs.status_reason);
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
				// Slowness is recorded only when there is no earlier error.
				step.error = StatError.getInstance().addError(SLOW_HTTPC.o, SLOW_HTTPC.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 4, step.url);
				if (ctx.error == 0)
					ctx.error = step.error;
			}

			// Every finished call feeds the meter and the statistics.
			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);

			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);

			if (ctx.is_async_ctx) {
				// The async branch closes the context and leaves the step and the per-call fields
				// as they are.
				TraceContextManager.closeAsync();

			} else {
				ctx.active_httpc_hash = 0;
				ctx.httpc_url = null;
				ctx.httpc_host = null;
				ctx.httpc_host_hash = 0;
				ctx.httpc_stime = 0;
				ctx.httpc_count++;
				ctx.httpc_time += step.elapsed;

				ctx.profile.pop(step);
			}
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}
	}

	/**
	 * Non-inet addresses are ignored. Without an async context the connection may be logged with
	 * service and txid 0.
	 */
	public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
		if (!(addr instanceof InetSocketAddress)) // socks not supported.
			return null;

		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
		if (ctx == null) {
			if (conf.trace_background_socket_enabled) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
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


	//TODO  Close async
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
				// Socket failures use type byte 0 and URL hash 0.
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 0, 0);
				if (ctx.error == 0)
					ctx.error = step.error;
			}

			ctx.socket_connecting = false;
			ctx.profile.pop(step);

			// Records the endpoint with the transaction's service and txid after the step is
			// popped.
			SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);
		} catch (Throwable t) {
			Logger.println("A129", 10, "socket trace close error", t);
		}
	}

	/**
	 * Adds a MessageStep without pushing it; a null file is shown as "null" and failures are
	 * ignored.
	 */
	public static void openWriteFile(Object file) {
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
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
		TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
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
	 * Wraps the stream only when socket timeout tracing is enabled.
	 */
	public static InputStream getSocketInputStream(InputStream in, Socket sock) {
		if (conf.trace_socket_timeout_enabled) {
			return new SocketInputStreamWrap(in, sock);
		}
		return in;
	}

}
