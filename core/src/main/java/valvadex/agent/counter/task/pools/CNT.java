/*
 * Holds running totals of active and idle connections for one pool key; add sums each call's
 * counts into them.
 */
package valvadex.agent.counter.task.pools;

public class CNT {
	public int act;
	public int idle;
	public void add(int act, int idle) {
		this.act += act;
		this.idle += idle;
	}	
}
