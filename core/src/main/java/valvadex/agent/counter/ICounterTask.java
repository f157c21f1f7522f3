/*
 * One step of counter collection, handed each cycle's shared CounterPack1.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

public interface ICounterTask {
	public abstract void process(CounterPack1 pack);
}
