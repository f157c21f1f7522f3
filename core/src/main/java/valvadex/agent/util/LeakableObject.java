/*
 * Registers itself with LeakTracer when constructed. close empties its slot, so no leak is
 * reported for it when that tracer is finalized.
 */
package valvadex.agent.util;

import valvadex.lang.step.Step;

public class LeakableObject {
	public LeakTracer parent;
	public int pidx;
	public LeakErrorData error;

	public LeakableObject(Error exception, int dbc, int service, long startTime, Step[] profile, boolean isStackTrace) {
		LeakTracer.add(this);
		error = new LeakErrorData(exception, dbc, service, profile, isStackTrace);
	}

	public void close() {
		parent.bucket[pidx] = null;
	}
}
