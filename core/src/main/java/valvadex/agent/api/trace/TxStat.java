/*
 * Groups a trace context with an optional request and response. The one-argument constructor
 * leaves both null.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxStat {

	public TraceContext ctx;
	public Request request;

	public TxStat(TraceContext ctx, Request req, Response res) {
		this.ctx = ctx;
		this.request = req;
		this.response = res;
	}

	public TxStat(TraceContext ctx) {
		this.ctx = ctx;
	}

	public Response response;

}
