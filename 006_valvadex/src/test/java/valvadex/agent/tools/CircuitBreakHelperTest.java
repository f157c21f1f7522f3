package valvadex.agent.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CircuitBreakHelperTest {

	@Test
	public void highLoadNeedsBothGcTimeAndLowFreeHeap() throws Exception {
		CircuitBreakHelper cb = new CircuitBreakHelper();
		Thread.sleep(2);
		assertFalse("default thresholds, idle test JVM", cb.isHighLoaded());
		cb.threshold_gc_cpu = 0;
		cb.threshold_heap_free = 100;
		Thread.sleep(2);
		assertTrue(cb.isHighLoaded());
		cb.threshold_heap_free = -1;
		Thread.sleep(2);
		assertFalse("free heap above the threshold", cb.isHighLoaded());
	}
}
