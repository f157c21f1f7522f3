/*
 * Plain holder of TCP connection counts as ints, one field per state plus inbound and outbound
 * totals.
 */
package valvadex.sigar;

/**
 * TCP connection counts by state.
 */
public class NetStat {
	public int allInboundTotal;
	public int allOutboundTotal;
	public int established;
	public int close;
	public int closeWait;
	public int bound;
	public int finWait1;
	public int finWait2;
	public int timeWait;
}
