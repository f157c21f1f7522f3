/*
 * Collects leakable objects in groups of ten per tracer. When the garbage collector finalizes a
 * tracer, every slot not cleared by close is handed to AsyncRunner as leaked error data.
 */
package valvadex.agent.util;

public class LeakTracer {
	private static final int MAX_BUCKET = 10;

	private int pos = 0;

	public LeakableObject[] bucket = new LeakableObject[MAX_BUCKET];

	@Override
	protected void finalize() throws Throwable {
		for (int i = 0; i < MAX_BUCKET; i++) {
			if (bucket[i] != null) {
				LeakErrorData m = bucket[i].error;
				AsyncRunner.getInstance().add(m);
			}
		}
	}

	private static LeakTracer trace = new LeakTracer();

	public synchronized static void add(LeakableObject obj) {
		trace.bucket[trace.pos] = obj;
		obj.parent = trace; // trace object
		obj.pidx = trace.pos;
		trace.pos++;

		// After the tenth add the shared tracer is replaced, and the old one's bucket is left
		// full.
		if (trace.pos >= MAX_BUCKET) {
			trace = new LeakTracer();
		}
	}

}
