/*
 * Wraps a double as a Value written with writeDouble; MapValue.getLong cuts it toward zero, so 2.9
 * reads as 2 and -2.9 as -2.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A floating point number.
 */
public class DoubleValue extends Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DOUBLE;
	}

	public void write(DataOutputX out) {
		out.writeDouble(value);
	}

	public Value read(DataInputX in) {
		value = in.readDouble();
		return this;
	}

	public String toString() {
		return Double.toString(value);
	}
}
