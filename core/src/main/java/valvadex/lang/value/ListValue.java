/*
 * Keeps Values in an ArrayList and writes them as a count, then each value with its type code
 * through writeValue; the add overloads wrap a String as TextValue and a long as DecimalValue.
 */
package valvadex.lang.value;

import java.util.ArrayList;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An ordered list of values.
 */
public class ListValue extends Value {
	private ArrayList<Value> list = new ArrayList<Value>();

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	/**
	 * Throws IndexOutOfBoundsException when i is outside 0..size-1, as getString does.
	 */
	public Value get(int i) {
		return list.get(i);
	}

	/**
	 * The text of the i-th value, or null when it is null.
	 */
	public String getString(int i) {
		Value v = list.get(i);
		return v == null ? null : v.toString();
	}

	public int size() {
		return list.size();
	}

	public byte getValueType() {
		return ValueEnum.LIST;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++)
			out.writeValue(list.get(i));
	}

	/**
	 * Appends to any values already present instead of replacing them.
	 */
	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			list.add(in.readValue());
		return this;
	}

	public String toString() {
		return list.toString();
	}
}
