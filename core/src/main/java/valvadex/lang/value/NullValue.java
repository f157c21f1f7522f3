package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The absent value; it has no body.
 */
public class NullValue extends Value {
	public byte getValueType() {
		return ValueEnum.NULL;
	}

	public void write(DataOutputX out) {
	}

	public Value read(DataInputX in) {
		return this;
	}

	public String toString() {
		return "null";
	}
}
