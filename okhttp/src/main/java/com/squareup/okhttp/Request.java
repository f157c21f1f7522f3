/*
 * Adds trace headers to an outgoing request as it is built: build() first runs $transfer(), which
 * reads the current thread's trace context and appends its values to the builder's headers, then
 * returns the Request from OriginMethod.call().
 */
package com.squareup.okhttp;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@SkipLoad
public abstract class Request {
	public abstract HttpUrl httpUrl();

	@Weaving
	public class Builder {

		// adds the trace headers, then runs the original build()
		public Request build() {
			try {
				$transfer();
			} catch (Throwable t) {
				// Any failure in the header step is printed and ignored, so the request is still
				// built.
				t.printStackTrace();
			}
			// Outside the try, so an exception of the original build() reaches the caller.
			return (Request) OriginMethod.call();
		}

		/**
		 * When this is null, $transfer() adds no headers.
		 */
		private Headers.Builder headers;
		private void $transfer() {
			try {
				if (ConfMTrace.mtrace_enabled == false || headers == null)
					return;
				TraceContext ctx = TraceContextManager.getLocalContext();
				// If this thread has no trace context, no header is added.
				if (ctx != null) {
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled)
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					// The caller header is sent only when the context's mtid is nonzero.
					if (ctx.mtid != 0)
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX());
				}
			} catch (Throwable e) {
				Logger.println("A134", 10, e);
			}
		}
	}

}
