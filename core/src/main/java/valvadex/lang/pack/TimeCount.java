package valvadex.lang.pack;

/**
 * Count, errors and summed elapsed time of the transactions of one statistic key.
 */
public class TimeCount {
	public int count;
	public int error;
	public long time;
}
