/*
 * Base for packs carrying a list of IntMapValue rows. write puts the common header, a short row
 * count and each row; read parses that layout.
 */
package valvadex.lang.pack.os;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.value.IntMapValue;

public abstract class AbstractOSListPack extends AbstractPack {
	
	protected List<IntMapValue> oslist = new ArrayList<IntMapValue>();

	public AbstractOSListPack() {
	}

	public int size() {
		return oslist.size();
	}

	public void add(IntMapValue row) {
		oslist.add(row);
	}

	public void add(List<IntMapValue> rows) {
		oslist.addAll(rows);
	}

	public IntMapValue get(int inx) {
		return oslist.get(inx);
	}

	@Override
	public abstract short getPackType();

	public void write(DataOutputX dout) {
		super.write(dout);

		// Row count goes out as a short; read takes it back with readShort.
		dout.writeShort(oslist.size());
		for (IntMapValue r : oslist) {
			try {
				// An IOException from a row is rethrown as the unchecked DataIOException.
				r.write(dout);
			} catch (IOException e) {
				throw new DataIOException(e);
			}
		}
	}

	
	public Pack read(DataInputX din) {
		super.read(din);
		
		int listSz = din.readShort();
		List<IntMapValue> list = new ArrayList<IntMapValue>();

		for (int j = 0; j < listSz; j++) {
			try {
				list.add((IntMapValue) new IntMapValue().read(din));
			} catch (IOException e) {
				throw new DataIOException(e);
			}
		}

		// Parsed rows are appended: 2 held plus 3 read gives 5.
		this.oslist.addAll(list);
		return this;
	}
}
