/*
 * Holds Values under int keys in an IntKeyLinkedMap and writes them as a count followed by pairs:
 * each key as a fixed int, each value through writeValue with its type code. put stores only text,
 * but read accepts any value type, so getText relies on each value's own toString.
 */
package valvadex.lang.value;

import java.io.IOException;
import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

/**
 * Values by int key (usually a hash), in the order the keys were first put.
 */
public class IntMapValue extends Value {
	private IntKeyLinkedMap<Value> table = new IntKeyLinkedMap<Value>();

	public IntMapValue put(int key, String v) {
		table.put(key, new TextValue(v));
		return this;
	}

	/**
	 * The text of the value under key, or null when there is none.
	 */
	public String getText(int key) {
		// A TextValue gives its string; any other type gives its toString, so a DecimalValue of 5
		// gives "5".
		Value v = table.get(key);
		return v == null ? null : v.toString();
	}

	public IntEnumer keys() {
		return table.keys();
	}

	public byte getValueType() {
		return ValueEnum.INT_MAP;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(table.size());
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<Value>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<Value> e = en.nextElement();
			out.writeInt(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	/**
	 * The table is not cleared first, so entries already present stay alongside those read.
	 */
	public Value read(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			int key = in.readInt();
			table.put(key, in.readValue());
		}
		return this;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<Value>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<Value> e = en.nextElement();
			// Adds ", " only once the builder holds more than the opening brace, giving {1=a,
			// 2=b}.
			sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
