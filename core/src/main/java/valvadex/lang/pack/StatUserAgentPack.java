/*
 * Same layout as StatRemoteIpPack: the count, then key and count pairs in key order; read replaces
 * the map with one built from the stream.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntLinkedMap;

/**
 * Requests counted by user-agent hash over a period.
 */
public class StatUserAgentPack extends AbstractPack {
	public IntIntLinkedMap userAgents = new IntIntLinkedMap();

	public short getPackType() {
		return 16;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(userAgents.size());
		IntEnumer en = userAgents.keys();
		while (en.hasMoreElements()) {
			int key = en.nextInt();
			dout.writeInt(key);
			dout.writeInt(userAgents.get(key));
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		userAgents = new IntIntLinkedMap();
		// Counting down from the stored count, so zero or a negative count leaves the new map
		// empty.
		for (int i = din.readInt(); i > 0; i--) {
			int key = din.readInt();
			userAgents.add(key, din.readInt());
		}
		return this;
	}
}
