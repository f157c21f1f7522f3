package valvadex.sigar;

/**
 * Memory of one process in bytes.
 */
public class ProcMem {
	public long majorFaults;
	public long minorFaults;
	public long pageFaults;
	public long resident;
	public long share;
	public long size;
}
