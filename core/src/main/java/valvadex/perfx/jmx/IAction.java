/*
 * Abstract unit of periodic collection work, run by calling process().
 */
package valvadex.perfx.jmx;

public abstract class IAction {
	public abstract void process();
}
