package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Statistics of the kind named by id (login, domain, referer, caller ...) over a period, as lists
 * of equal length under their column names.
 */
public class StatGeneralPack extends AbstractPack {
	public String id;
	public MapValue data = new MapValue();

	public short getPackType() {
		return 14;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(id);
		dout.writeValue(data);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		id = din.readText();
		data = (MapValue) din.readValue();
		return this;
	}
}
