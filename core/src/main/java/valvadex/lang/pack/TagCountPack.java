/*
 * Collects tags as strings through putTag and figures as longs through put, then sends category,
 * tags and fields in that order. read takes them back in the same order and casts each map, so a
 * non-map value throws.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Measured figures (fields) of one category, with the tags that say what was measured.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return 17;
	}

	public void putTag(String name, String value) {
		tags.put(name, value);
	}

	public void put(String name, long value) {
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
		tags = (MapValue) din.readValue();
		fields = (MapValue) din.readValue();
		return this;
	}
}
