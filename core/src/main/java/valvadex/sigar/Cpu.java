package valvadex.sigar;

/**
 * CPU times in ms, as the Sigar extension copies them.
 */
public class Cpu {
	public long sys;
	public long user;
	public long idle;
	public long nice;
	public long wait;
	public long irq;
	public long softirq;
	public long total;
	public long stolen;
}
