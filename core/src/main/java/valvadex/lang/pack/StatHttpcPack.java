package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Outgoing call statistics over a period, as lists of equal length under their column names.
 */
public class StatHttpcPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return 12;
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
