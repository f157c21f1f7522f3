/*
 * Sends the record count, then each BsmRecord's own body; read builds a new list, reading as many
 * records as the count says.
 */
package valvadex.lang.pack.bsm;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

/**
 * BSM mode: the records of finished requests.
 */
public class BsmRecordPack extends AbstractPack {
	public List<BsmRecord> records = new ArrayList<BsmRecord>();

	public short getPackType() {
		return 21;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(records.size());
		for (BsmRecord r : records) {
			r.write(dout);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		records = new ArrayList<BsmRecord>();
		for (int i = din.readInt(); i > 0; i--) {
			// BsmRecord.read returns the record, so it can be added directly.
			records.add(new BsmRecord().read(din));
		}
		return this;
	}
}
