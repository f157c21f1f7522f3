package valvadex.sigar;

/**
 * Swap use in bytes.
 */
public class Swap {
	public long free;
	public long pageIn;
	public long pageOut;
	public long total;
	public long used;
}
