/*
 * Collects tags through two putTag overloads, one for a string and one for any Value, and text
 * fields through put. write sends category, tags and fields in that order; read replaces all three
 * in the same order and casts each map.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A log line of one category: its texts (fields) and the tags that say where it comes from.
 */
public class TagLogPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return 18;
	}

	public void putTag(String name, String value) {
		tags.put(name, value);
	}

	public void putTag(String name, Value value) {
		tags.put(name, value);
	}

	public void put(String name, String value) {
		fields.put(name, value);
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(category);
		dout.writeValue(tags);
		dout.writeValue(fields);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		category = din.readText();
		// The cast throws ClassCastException if the stored value is not a map.
		tags = (MapValue) din.readValue();
		fields = (MapValue) din.readValue();
		return this;
	}
}
