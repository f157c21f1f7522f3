/*
 * Plain holder of one interface's rx and tx counters as longs; it has no logic, so whoever fills
 * it sets each field.
 */
package valvadex.sigar;

/**
 * The traffic counters of one network interface.
 */
public class NetInterfaceStat {
	public long rxBytes;
	public long rxDropped;
	public long rxErrors;
	public long rxFrame;
	public long rxOverruns;
	public long rxPackets;
	public long txBytes;
	public long txCarrier;
	public long txCollisions;
	public long txDropped;
	public long txErrors;
	public long txOverruns;
	public long txPackets;
}
