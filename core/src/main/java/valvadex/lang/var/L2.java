package valvadex.lang.var;

/**
 * Two longs.
 */
public class L2 {
	public long v1;
	public long v2;
}
