package valvadex.lang.pack;

/**
 * Count of active transactions of one service in one elapsed-time and state division
 * (BizMonHelpPack).
 */
public class BizMonActiveTxRec {
	public int url;
	public byte timeDiv;
	public byte statDiv;
	public short count;
}
