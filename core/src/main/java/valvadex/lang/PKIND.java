package valvadex.lang;

/**
 * A project code and an object kind, usable as a map key.
 */
public class PKIND {
	public long pcode;
	public int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	public int hashCode() {
		return (int) (pcode ^ (pcode >>> 32)) * 31 + okind;
	}

	public boolean equals(Object o) {
		if (o instanceof PKIND) {
			PKIND other = (PKIND) o;
			return pcode == other.pcode && okind == other.okind;
		}
		return false;
	}

	public String toString() {
		return "[" + pcode + "," + okind + "]";
	}
}
