/*
 * Carries one map of values after the AbstractPack header; isEmpty reports whether that map has no
 * entries.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Named values that an extension reports.
 */
public class ExtensionPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return 19;
	}

	public boolean isEmpty() {
		return data.size() == 0;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(data);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		// Replaces the map with the one read; a non-map value fails the cast.
		data = (MapValue) din.readValue();
		return this;
	}
}
