/*
 * Wraps one boolean as a Value whose body is the single boolean that writeBoolean emits.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A boolean.
 */
public class BooleanValue extends Value {
	public boolean value;

	/**
	 * Leaves value false; ValueEnum.create builds this form before read fills it.
	 */
	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BOOLEAN;
	}

	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	public Value read(DataInputX in) {
		value = in.readBoolean();
		return this;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
