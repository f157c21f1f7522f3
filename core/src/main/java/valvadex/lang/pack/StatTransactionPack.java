/*
 * Sends the number of service records, then each service hash followed by its TransactionRec body;
 * read puts fresh records under the same keys in the stream's order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

/**
 * Statistics of the services over a period, keyed by service hash.
 */
public class StatTransactionPack extends AbstractPack {
	public IntKeyLinkedMap<TransactionRec> records = new IntKeyLinkedMap<TransactionRec>();

	public short getPackType() {
		return 10;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(records.size());
		IntEnumer en = records.keys();
		while (en.hasMoreElements()) {
			int key = en.nextInt();
			dout.writeInt(key);
			records.get(key).write(dout);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		records = new IntKeyLinkedMap<TransactionRec>();
		for (int i = din.readInt(); i > 0; i--) {
			int key = din.readInt();
			// TransactionRec has no length prefix, so its write and read must cover the same
			// fields in the same order or every later entry is misread.
			records.put(key, new TransactionRec().read(din));
		}
		return this;
	}
}
