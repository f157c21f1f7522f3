/*
 * Holds three ints compared field by field, hashed as (v1 * 31 + v2) * 31 + v3, so (1,2,3) gives
 * 1026.
 */
package valvadex.lang.var;

/**
 * Three ints, usable as a map key.
 */
public class I3 {
	public int v1;
	public int v2;
	public int v3;

	public I3(int v1, int v2, int v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	public int hashCode() {
		// Arithmetic wraps on overflow; equal triples still hash alike.
		return (v1 * 31 + v2) * 31 + v3;
	}

	public boolean equals(Object o) {
		if (o instanceof I3) {
			I3 other = (I3) o;
			return v1 == other.v1 && v2 == other.v2 && v3 == other.v3;
		}
		return false;
	}

	public String toString() {
		return "[" + v1 + "," + v2 + "," + v3 + "]";
	}
}
