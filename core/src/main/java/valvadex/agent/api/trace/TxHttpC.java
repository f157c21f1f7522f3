/*
 * Brackets one outgoing HTTP client call inside the current thread's trace context. startHttpc
 * records the target, pushes an HttpcStepX onto the profile and returns an HttpcContext handle.
 * endHttpc takes that handle, classifies the outcome, records metrics and unwinds the context. The
 * two share state on TraceContext: active_httpc_hash marks an open call, and httpc_url, host and
 * port hold its target. endHttpc ignores a null handle, so every early exit of startHttpc
 * (disabled, no context, call already open, failure) leaves the call untraced.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.error.HTTPC_ERROR;
import valvadex.error.SLOW_HTTPC;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

public class TxHttpC {
	static Configure conf = Configure.getInstance();

	public static Object startHttpc(String hostname, int port, String url) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return null;
			}
			// A non-zero hash means a call started here has not yet been ended, so a nested start
			// is not traced. The hash is set below and cleared by endHttpc.
			if (ctx.active_httpc_hash != 0)
				return null;

			TraceHttpc.setRatedMtraceKey(ctx);

			ctx.httpc_url = url;
			ctx.httpc_host = hostname;
			ctx.httpc_port = port;

			HttpcStepX step = new HttpcStepX();

			step.start_time = ctx.getElapsedTime();
			step.callee = ctx.mcallee;
			// Moves the pending callee id onto this step and resets it, so a later step cannot
			// pick it up again.
			ctx.mcallee = 0;

			if (ctx.httpc_url != null) {
				step.url = HashUtil.hash(ctx.httpc_url);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
			}

			step.port = ctx.httpc_port;
			if (ctx.httpc_host != null) {
				step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
				DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
				
				// Port 0 is defaulted only when a host is known. For example, host "h" with port 0
				// is recorded as port 80.
				if (step.port == 0) {
					step.port = 80;
				}
			}

			// CPU and allocation figures are offsets from the values stored on the context at
			// trace start, narrowed to int.
			if (conf.profile_httpc_resource_enabled) {
				if (conf.trace_cpu_step_enabled) {
					step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				}
				if (conf.trace_malloc_step_enabled) {
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
				}
			}

			BuildPos.profileHttpcPos(step, ctx.httpc_url);

			// The step stays on the profile until endHttpc pops it. That happens only for
			// non-async contexts.
			ctx.profile.push(step);
			
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;

			// This handle is the only link endHttpc has to the context and step.
			return new HttpcContext(ctx, step, null, null);
		} catch (Throwable t) {
			Logger.println("A126", 10, t);
		}
		return null;
	}

	public static void endHttpc(Object stat, int responseCode, String responseMessage, Throwable thr) {
		if (stat == null)
			return;

		try {

			HttpcContext httpc_ctx = (HttpcContext) stat;
			TraceContext ctx = httpc_ctx.context;
			HttpcStepX step = (HttpcStepX) httpc_ctx.step;

			step.status = responseCode;
			// A status of 400 or above counts as an error only when a message is given. For
			// example, 404 with "Not Found" records "Not Found (code 404)". The context keeps only
			// its first error.
			if (responseCode >= 400 && responseMessage != null) {
				step.error = StatError.getInstance().addError(HTTPC_ERROR.instance,
						responseMessage + " (code " + responseCode + ")", ctx.service_hash, ctx.profile,
						(byte) 4, step.url);
				if (ctx.error == 0) {
					ctx.error = step.error;
				}
				if (conf.httpc_event_enabled) {
					Alert.httpcStatus(step.host, step.port, step.url, ctx.httpc_url, responseCode, responseMessage);
				}
			}

			step.elapsed = ctx.getElapsedTime() - step.start_time;

			// A thrown exception is recorded only when no status error was found, so each step
			// carries at most one error.
			if (step.error == 0) {
				if (thr != null) {

					step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
							(byte) 4, step.url);
					if (ctx.error == 0) {
						ctx.error = step.error;
					}
					if (conf.httpc_event_enabled) {
						Alert.httpcError(step.url, ctx.httpc_url, thr.getMessage());
					}
				}
			}

			// The slow-call error applies only to otherwise clean steps whose elapsed time is
			// strictly greater than profile_error_httpc_time_max.
			if (step.error == 0) {
				if (step.elapsed > conf.profile_error_httpc_time_max) {
					long hash_error = StatError.getInstance().addError(SLOW_HTTPC.o, SLOW_HTTPC.o.getMessage(),
							ctx.service_hash, ctx.profile, (byte) 4, step.url);
					if (ctx.error == 0) {
						ctx.error = hash_error;
					}
					step.error = hash_error;
				}
			}

			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					(step.error != 0));

			// An async context is closed through the manager. Otherwise the per-call fields are
			// reset so the next startHttpc can proceed, and the count and total time are
			// accumulated before the pop.
			if (ctx.is_async_ctx) {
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

}
