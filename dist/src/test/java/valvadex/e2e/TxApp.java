package valvadex.e2e;

import valvadex.TRACE;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** An application that runs its transactions through the public API. */
public class TxApp {
	public static void main(String[] args) throws Exception {
		// 2.5 s into a 5 s period, so that all three transactions fall into the same one
		Thread.sleep(7500 - System.currentTimeMillis() % 5000);
		// no context on this thread yet: nothing to carry over
		TRACE.set(TRACE.jump());
		TraceContext ctx = TxTrace.startTx("/api/order");
		Object m = TxMethod.start("OrderService.place");
		TRACE.profile("order-note", "three items", 7, 3);
		Object h = TxHttpC.startHttpc("stock.local", 8080, "/stock/check");
		Thread.sleep(100);
		TxHttpC.endHttpc(h, 200, "OK", null);
		TxMethod.end(m, null);
		TxTrace.endTx(ctx, null);

		ctx = TxTrace.startTx("/api/fail");
		TxTrace.endTx(ctx, new IllegalStateException("out of stock"));

		ctx = TxTrace.startTx("/api/many");
		for (int i = 0; i < 10; i++)
			TxMethod.method("step" + i, null, 1);
		TxMethod.end(TxMethod.start("light"), null);
		for (int i = 1; i <= 3; i++) {
			m = TxMethod.start("heavy" + i);
			Thread.sleep(120);
			TxMethod.end(m, null);
		}
		TxTrace.endTx(ctx, null);

		// the second name of the warning rule, past the period above: two failures 6 s apart, then one more soon after
		for (int i = 0; i < 3; i++) {
			Thread.sleep(i < 2 ? 6000 : 100);
			ctx = TxTrace.startTx("/api/warn");
			TxTrace.endTx(ctx, new IllegalArgumentException("bad input " + i));
		}
		Thread.sleep(60000);
	}
}
