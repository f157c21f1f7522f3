package valvadex.e2e;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** A transaction that stays active, a busy pooled thread outside any transaction, and a deadlock. */
public class StackApp {
	static void lock(final Object a, final Object b) {
		new Thread() {
			public void run() {
				synchronized (a) {
					nap(500);
					synchronized (b) {
					}
				}
			}
		}.start();
	}

	static void nap(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		Object a = new Object(), b = new Object();
		lock(a, b);
		lock(b, a);
		new Thread("async-worker") {
			public void run() {
				while (true)
					nap(100);
			}
		}.start();
		TraceContext ctx = TxTrace.startTx("/api/long");
		nap(90000);
		TxTrace.endTx(ctx, null);
	}
}
