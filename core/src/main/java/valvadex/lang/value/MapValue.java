package valvadex.lang.value;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Values by name, in the order the names were first put.
 */
public class MapValue extends Value {
	private LinkedHashMap<String, Value> table = new LinkedHashMap<String, Value>();

	public MapValue put(String key, Value v) {
		table.put(key, v);
		return this;
	}

	public MapValue put(String key, String v) {
		return put(key, new TextValue(v));
	}

	public MapValue put(String key, long v) {
		return put(key, new DecimalValue(v));
	}

	public Value get(String key) {
		return table.get(key);
	}

	/**
	 * The number under key, cut to a whole number; 0 when it is absent or not a number.
	 */
	public long getLong(String key) {
		Value v = table.get(key);
		if (v instanceof DecimalValue)
			return ((DecimalValue) v).value;
		if (v instanceof DoubleValue)
			return (long) ((DoubleValue) v).value;
		return 0;
	}

	/**
	 * Puts a new empty list under key, replacing what was there.
	 */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		table.put(key, list);
		return list;
	}

	/**
	 * Returns the list under key, putting a new one when there is none.
	 */
	public ListValue internList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : newList(key);
	}

	public int size() {
		return table.size();
	}

	public byte getValueType() {
		return ValueEnum.MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		for (Map.Entry<String, Value> e : table.entrySet()) {
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
		return this;
	}

	public String toString() {
		return table.toString();
	}
}
