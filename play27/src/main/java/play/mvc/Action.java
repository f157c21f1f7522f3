/*
 * Records each Play action call as a traced HTTP transaction. It wraps the request and response,
 * starts the transaction and takes the result stage from OriginMethod.call(). The transaction then
 * ends once: on a synchronous throw, or when the stage finishes.
 */
package play.mvc;

import java.util.concurrent.CompletionStage;

import valvadex.agent.api.trace.TxStat;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.play27.RequestWrapper;
import valvadex.play27.ResponseWrapper;

@Weaving
public class Action {
	public CompletionStage<Result> call(Http.Request r) {
		ResponseWrapper res = new ResponseWrapper();
		RequestWrapper req = new RequestWrapper(r);
		TxStat stat = TxTrace.startHttpTx(req, res);
		try {
			CompletionStage<Result> stage = (CompletionStage<Result>) OriginMethod.call();
			// Timing ends when the asynchronous result completes, not when call returns; a result
			// that completes exceptionally ends it with its exception.
			return stage.whenComplete((result, t) -> {
				if (t != null)
					TxTrace.endHttpTx(stat, t);
			}).thenApply(result -> {
				// A cookie issued by RequestWrapper.getUserToken is added to the result so the
				// client sends it back later.
				if (req.cookie != null) {
					result = result.withCookies(req.cookie);
				}
				// The status is set before endHttpTx, so the ended transaction sees the real code
				// through res.getStatus().
				res.status = result.status();
				TxTrace.endHttpTx(stat, null);
				return result;
			});
		} catch (RuntimeException re) {
			TxTrace.endHttpTx(stat, re);
			throw re;
		} catch (Error err) {
			TxTrace.endHttpTx(stat, err);
			throw err;
		} catch (Throwable t) {
			TxTrace.endHttpTx(stat, t);
			throw new Error(t);
		}
	}
}
