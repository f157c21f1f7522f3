/*
 * Each test runs one meter's add a million times in each of two threads, then reads the bucket and
 * resets it. Any update lost to contention would make a total fall short of two million.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

import valvadex.lang.service.TxRecord;

/** Request threads record into the shared meters at the same time; the totals lose none of them. */
public class MeterTest {
	static {
		// Set in the static initializer so the property is in place before any test reaches the
		// meter singletons.
		System.setProperty("valvadex.home", "target");
	}

	static void inTwoThreads(final Runnable r) throws InterruptedException {
		// The barrier holds both threads until both are ready, so their loops overlap instead of
		// running one after the other.
		final CyclicBarrier together = new CyclicBarrier(2);
		Thread[] t = new Thread[2];
		for (int i = 0; i < t.length; i++) {
			t[i] = new Thread() {
				public void run() {
					try {
						together.await();
					} catch (Exception e) {
					}
					for (int n = 0; n < 1000000; n++)
						r.run();
				}
			};
			t[i].start();
		}
		for (Thread x : t)
			x.join();
	}

	@Test
	public void serviceMeterSumsTheTransactionsOfConcurrentThreads() throws Exception {
		final MeterService m = MeterService.getInstance();
		final TxRecord tx = new TxRecord();
		tx.elapsed = 1;
		inTwoThreads(new Runnable() {
			public void run() {
				m.add(tx, null);
			}
		});
		MeterService.Bucket b = m.getAndResetBucket();
		// 2 threads × 1,000,000 calls × elapsed 1 gives 2,000,000, and every one of those records
		// is counted as satisfied.
		assertEquals(2000000, b.timesum);
		assertEquals(2000000, b.count_satisfied);
	}

	@Test
	public void sqlMeterSumsTheStatementsOfConcurrentThreads() throws Exception {
		final MeterSQL m = MeterSQL.getInstance();
		inTwoThreads(new Runnable() {
			public void run() {
				m.add(0, 1, false);
			}
		});
		MeterSQL.Bucket b = m.getBucketReset();
		// Each call adds 1 to count and 1 to time, so both reach 2 × 1,000,000.
		assertEquals(2000000, b.count);
		assertEquals(2000000, b.time);
	}
}
