/*
 * Carries a raw byte array as a Value, written with writeBlob and read back with readBlob.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Bytes, such as a part of a file.
 */
public class BlobValue extends Value {
	public byte[] value;

	public BlobValue() {
	}

	/**
	 * Keeps the array passed in, not a copy.
	 */
	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BLOB;
	}

	public void write(DataOutputX out) {
		out.writeBlob(value);
	}

	public Value read(DataInputX in) {
		value = in.readBlob();
		return this;
	}
}
