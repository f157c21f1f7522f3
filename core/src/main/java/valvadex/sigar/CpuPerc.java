package valvadex.sigar;

/**
 * CPU use as fractions (0..1); total is the combined use.
 */
public class CpuPerc {
	public double total;
	public double idle;
	public double sys;
	public double user;
	public double irq;
	public double nice;
	public double softIrq;
	public double stolen;
	public double wait;
}
