package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The call stack of one active thread: its frames as hashes (texts in DataTextAgent.STACK), the
 * transaction it serves (0 for none) and how long it has run.
 */
public class ActiveStackPack1 extends AbstractPack {
	public long seq;
	public long txid;
	public int service;
	public int elapsed;
	public int callstack_hash;
	public int[] callstack;

	public short getPackType() {
		return 6;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeLong(seq);
		dout.writeLong(txid);
		dout.writeInt(service);
		dout.writeInt(elapsed);
		dout.writeInt(callstack_hash);
		dout.writeInt(callstack == null ? -1 : callstack.length);
		for (int i = 0; callstack != null && i < callstack.length; i++) {
			dout.writeInt(callstack[i]);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		seq = din.readLong();
		txid = din.readLong();
		service = din.readInt();
		elapsed = din.readInt();
		callstack_hash = din.readInt();
		int n = din.readInt();
		callstack = n < 0 ? null : new int[n];
		for (int i = 0; i < n; i++) {
			callstack[i] = din.readInt();
		}
		return this;
	}
}
