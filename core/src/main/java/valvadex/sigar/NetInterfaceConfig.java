package valvadex.sigar;

/**
 * The configuration of one network interface.
 */
public class NetInterfaceConfig {
	public String name;
	public String netmask;
	public String address;
	public String broadcast;
	public String description;
	public String destination;
	public String hwaddr;
	public long metric;
	public String type;
}
