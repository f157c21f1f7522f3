/*
 * Wraps a String as a Value written with writeText; toString returns the raw string, which stays
 * null until one is set or read.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A text; null is written, and read back, as empty.
 */
public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public Value read(DataInputX in) {
		value = in.readText();
		return this;
	}

	public String toString() {
		return value;
	}
}
