package valvadex.lang.pack;

/**
 * Totals of the transactions of one service whose profiles were not sent (BizMonHelpPack).
 */
public class BizMonDropTxRec {
	public int url;
	public int count;
	public int error;
	public long time;
}
