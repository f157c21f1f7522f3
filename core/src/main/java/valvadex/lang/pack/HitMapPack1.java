package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Transactions of one counter cycle counted by elapsed time in 100 ms slots; the last slot holds
 * everything from 9900 ms on. Errors are counted apart from the others.
 */
public class HitMapPack1 extends AbstractPack {
	public int[] hit = new int[100];
	public int[] error = new int[100];

	public short getPackType() {
		return 7;
	}

	public synchronized void add(int elapsed, boolean err) {
		int i = Math.min(Math.max(elapsed, 0) / 100, hit.length - 1);
		if (err)
			error[i]++;
		else
			hit[i]++;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeShort(hit.length);
		for (int i = 0; i < hit.length; i++) {
			dout.writeInt(hit[i]);
			dout.writeInt(error[i]);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		int n = din.readShort();
		hit = new int[n];
		error = new int[n];
		for (int i = 0; i < n; i++) {
			hit[i] = din.readInt();
			error[i] = din.readInt();
		}
		return this;
	}
}
