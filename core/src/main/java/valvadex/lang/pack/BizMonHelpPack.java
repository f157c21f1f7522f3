/*
 * Serializes two record lists after the header that AbstractPack writes: first the
 * active-transaction records, then the dropped-profile totals, each list led by its element count.
 * read rebuilds both lists in the same order and with the same field types, so the two methods
 * must change together.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Business monitoring: the active transactions by division, and the totals of the transactions
 * whose profiles were dropped.
 */
public class BizMonHelpPack extends AbstractPack {
	public List<BizMonActiveTxRec> recActTx = new ArrayList<BizMonActiveTxRec>();
	public List<BizMonDropTxRec> records = new ArrayList<BizMonDropTxRec>();

	/**
	 * Must equal the code 20 that PackEnum.create maps to this class.
	 */
	public short getPackType() {
		return 20;
	}

	/**
	 * Keeps the given list itself and returns this so setters can be chained; write needs both
	 * lists to be non-null.
	 */
	public BizMonHelpPack setRecActTx(List<BizMonActiveTxRec> recActTx) {
		this.recActTx = recActTx;
		return this;
	}

	public BizMonHelpPack setRecords(List<BizMonDropTxRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(recActTx.size());
		for (BizMonActiveTxRec r : recActTx) {
			dout.writeInt(r.url);
			dout.writeByte(r.timeDiv);
			dout.writeByte(r.statDiv);
			dout.writeShort(r.count);
		}
		dout.writeInt(records.size());
		for (BizMonDropTxRec r : records) {
			dout.writeInt(r.url);
			dout.writeInt(r.count);
			dout.writeInt(r.error);
			dout.writeLong(r.time);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		recActTx = new ArrayList<BizMonActiveTxRec>();
		// Counting down from the stored size means a zero or negative count leaves the new list
		// empty.
		for (int i = din.readInt(); i > 0; i--) {
			BizMonActiveTxRec r = new BizMonActiveTxRec();
			r.url = din.readInt();
			r.timeDiv = din.readByte();
			r.statDiv = din.readByte();
			r.count = din.readShort();
			recActTx.add(r);
		}
		records = new ArrayList<BizMonDropTxRec>();
		for (int i = din.readInt(); i > 0; i--) {
			BizMonDropTxRec r = new BizMonDropTxRec();
			r.url = din.readInt();
			r.count = din.readInt();
			r.error = din.readInt();
			r.time = din.readLong();
			records.add(r);
		}
		return this;
	}
}
