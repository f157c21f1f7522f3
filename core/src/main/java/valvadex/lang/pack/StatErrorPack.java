package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Error statistics over a period, as lists of equal length under their column names.
 */
public class StatErrorPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return 13;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(data);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		data = (MapValue) din.readValue();
		return this;
	}
}
