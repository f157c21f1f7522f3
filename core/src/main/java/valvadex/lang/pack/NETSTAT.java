package valvadex.lang.pack;

/**
 * TCP connection counts by state, carried in CounterPack1.
 */
public class NETSTAT {
	public int est;
	public int fin_w;
	public int clo_w;
	public int tim_w;
}
