package valvadex.sigar;

/**
 * CPU of one process; percent is a fraction, 1.0 being one core.
 */
public class ProcCpu {
	public double percent;
	public long sys;
	public long user;
	public long total;
}
