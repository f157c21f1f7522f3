/*
 * Event counter pack defining fatal and warning counter keys.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.lang.H3;
import valvadex.util.HashUtil;

public class CwEventPack extends AbstractCwCounterPack {

	public static final int fatal_count = HashUtil.hash("fatal count");
	public static final int warning_count = HashUtil.hash("warning count");

	public CwEventPack() {
	}

	/**
	 * Calls the handler once per counter with key, label and null; an exception is swallowed, so a
	 * throw on the fatal call skips the warning call.
	 */
	public static synchronized void send(H3<Integer, String, String> handler) {
		try {
			handler.process(fatal_count, "fatal count", null);
			handler.process(warning_count, "warning count", null);
		} catch (Exception e) {
		}
	}

	public short getPackType() {
		return 20484;
	}
}
