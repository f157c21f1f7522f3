package valvadex.agent.stat;

import java.util.Arrays;

/**
 * A key of several numbers for the statistic tables.
 */
class StatKey {
	final long[] v;

	StatKey(long... v) {
		this.v = v;
	}

	public int hashCode() {
		return Arrays.hashCode(v);
	}

	public boolean equals(Object o) {
		return o instanceof StatKey && Arrays.equals(v, ((StatKey) o).v);
	}
}
