package valvadex.lang;

/**
 * A project code, an object kind and an object id.
 */
public class PKOID {
	public long pcode;
	public int okind;
	public int oid;

	public PKOID(long pcode, int okind, int oid) {
		this.pcode = pcode;
		this.okind = okind;
		this.oid = oid;
	}
}
