package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Named values of one kind given by id (2 boot information, 5 component versions).
 */
public class ParamPack extends AbstractPack {
	public int id;
	public MapValue param = new MapValue();

	public short getPackType() {
		return 2;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeInt(id);
		dout.writeValue(param);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		id = din.readInt();
		param = (MapValue) din.readValue();
		return this;
	}
}
