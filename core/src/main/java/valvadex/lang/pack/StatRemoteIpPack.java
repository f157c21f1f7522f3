/*
 * Writes the entry count, then each IP key with its request count in the map's key order; read
 * builds a fresh map from those pairs.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntLinkedMap;

/**
 * Requests counted by client IP (as an int) over a period.
 */
public class StatRemoteIpPack extends AbstractPack {
	public IntIntLinkedMap ipTable = new IntIntLinkedMap();

	public short getPackType() {
		return 15;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(ipTable.size());
		IntEnumer en = ipTable.keys();
		while (en.hasMoreElements()) {
			int key = en.nextInt();
			dout.writeInt(key);
			dout.writeInt(ipTable.get(key));
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		ipTable = new IntIntLinkedMap();
		// Counting down from the stored count, so zero or a negative count leaves the new map
		// empty.
		for (int i = din.readInt(); i > 0; i--) {
			int key = din.readInt();
			ipTable.add(key, din.readInt());
		}
		return this;
	}
}
