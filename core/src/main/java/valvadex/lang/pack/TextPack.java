package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The text of one hash that other packs carry, in the table named by xtype.
 */
public class TextPack extends AbstractPack {
	public byte xtype;
	public int hash;
	public String text;

	public short getPackType() {
		return 1;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeByte(xtype);
		dout.writeInt(hash);
		dout.writeText(text);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		xtype = din.readByte();
		hash = din.readInt();
		text = din.readText();
		return this;
	}
}
