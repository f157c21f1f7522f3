package valvadex.sigar;

/**
 * System memory in bytes; the percents are 0..100.
 */
public class Mem {
	public long actualFree;
	public long actualUsed;
	public long free;
	public double freePercent;
	public long ram;
	public long total;
	public long used;
	public double usedPercent;
}
