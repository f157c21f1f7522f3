/*
 * Holds two ints compared field by field; the hash v1 * 31 + v2 gives (1,2) the hash 33.
 */
package valvadex.lang.var;

/**
 * Two ints, usable as a map key.
 */
public class I2 {
	/**
	 * The fields are mutable, so leave them unchanged while the object is a map key.
	 */
	public int v1;
	public int v2;

	public I2(int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	public int hashCode() {
		return v1 * 31 + v2;
	}

	public boolean equals(Object o) {
		if (o instanceof I2) {
			I2 other = (I2) o;
			return v1 == other.v1 && v2 == other.v2;
		}
		return false;
	}

	public String toString() {
		return "[" + v1 + "," + v2 + "]";
	}
}
