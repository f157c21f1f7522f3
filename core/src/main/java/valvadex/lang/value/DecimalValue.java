/*
 * Wraps a long as a Value whose body is written with writeDecimal, the same form the step records
 * use for their counters.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A whole number, written as a decimal.
 */
public class DecimalValue extends Value {
	public long value;

	/**
	 * Leaves value 0 until read sets it.
	 */
	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	public Value read(DataInputX in) {
		value = in.readDecimal();
		return this;
	}

	public String toString() {
		return Long.toString(value);
	}
}
