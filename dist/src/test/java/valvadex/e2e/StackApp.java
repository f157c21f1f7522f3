package valvadex.e2e;

import java.util.concurrent.CountDownLatch;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** A transaction that stays active, a busy pooled thread outside any transaction, and a deadlock. */
public class StackApp {
	/** Both threads hold their first lock before either takes its second, however late the second starts. */
	static final CountDownLatch both = new CountDownLatch(2);

	static void lock(final Object a, final Object b) {
		new Thread() {
			public void run() {
				synchronized (a) {
					both.countDown();
					try {
						both.await();
					} catch (InterruptedException e) {
					}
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
