/*
 * Sends an alert as title, message, level, uuid and attribute map after the AbstractPack header;
 * read takes them back in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.KeyGen;

/**
 * An alert: title, level (10 info, 20 warning, 30 fatal), message and attributes; uuid tells
 * one event from another.
 */
public class EventPack extends AbstractPack {
	public String title;
	public String message;
	public byte level;
	public long uuid;
	public MapValue attr = new MapValue();

	public short getPackType() {
		return 4;
	}

	/**
	 * Call before sending so the event gets a fresh key from KeyGen; otherwise uuid keeps 0 or its
	 * earlier value.
	 */
	public void setUuid() {
		uuid = KeyGen.next();
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(title);
		dout.writeText(message);
		dout.writeByte(level);
		dout.writeLong(uuid);
		dout.writeValue(attr);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		title = din.readText();
		message = din.readText();
		level = din.readByte();
		uuid = din.readLong();
		// The cast throws ClassCastException if the stored value is not a map.
		attr = (MapValue) din.readValue();
		return this;
	}
}
