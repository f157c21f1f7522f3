package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Realtime users of one counter cycle: the estimated count and the HyperLogLog bits it comes
 * from, so the collector can merge agents.
 */
public class RealtimeUserPack1 extends AbstractPack {
	public int cadinality;
	public byte[] logbits;

	public short getPackType() {
		return 8;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(cadinality);
		dout.writeBlob(logbits);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		cadinality = din.readInt();
		logbits = din.readBlob();
		return this;
	}
}
