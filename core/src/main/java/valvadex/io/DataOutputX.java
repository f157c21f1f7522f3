/*
 * Writes every primitive through a DataOutputStream, either into its own ByteArrayOutputStream or
 * onto a stream the caller gives. Each write returns this, so calls can be chained, and each
 * IOException becomes DataIOException. A blob or text writes its length with writeDecimal, then
 * its bytes. A value or pack writes its type code, then lets the object write its own fields, in
 * the order that DataInputX reads them.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.Value;

/**
 * Writes the wire's types, big-endian, to a growing byte array or to a stream. Texts and blobs
 * carry their length as a decimal; a decimal is a byte giving its width (0, 1, 2, 4 or 8) and then
 * that many bytes. I/O failures are thrown as DataIOException.
 */
public class DataOutputX {
	private ByteArrayOutputStream bout;
	private DataOutputStream out;

	public DataOutputX() {
		this.bout = new ByteArrayOutputStream();
		this.out = new DataOutputStream(bout);
	}

	/**
	 * With this constructor bout stays null, so toByteArray can be used only after the no-argument
	 * constructor.
	 */
	public DataOutputX(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public byte[] toByteArray() {
		return bout.toByteArray();
	}

	private DataOutputX write(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Picks the narrowest width that holds v. For example, 300 is outside the byte range but
	 * inside the short range, so it is written as 02 01 2C. -128 fits a byte and is written as 01
	 * 80, and 0 is the single byte 00.
	 */
	public DataOutputX writeDecimal(long v) {
		if (v == 0) {
			writeByte(0);
		} else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			writeByte(1);
			writeByte((int) v);
		} else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			writeByte(2);
			writeShort((int) v);
		} else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			writeByte(4);
			writeInt((int) v);
		} else {
			writeByte(8);
			writeLong(v);
		}
		return this;
	}

	public DataOutputX writeBlob(byte[] v) {
		if (v == null)
			return writeDecimal(0);
		writeDecimal(v.length);
		return write(v);
	}

	public DataOutputX writeText(String s) {
		try {
			return writeBlob(s == null ? null : s.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeValue(Value v) {
		if (v == null)
			v = new NullValue();
		// The type byte goes first so that DataInputX.readValue can create the right Value before
		// reading its body.
		writeByte(v.getValueType());
		try {
			v.write(this);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writePack(Pack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	/**
	 * Splits v into four big-endian bytes; for example, 258 gives 00 00 01 02.
	 */
	public static byte[] toBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	public static byte[] set(byte[] dest, int pos, byte[] src) {
		// Copies all of src into dest starting at pos, and throws when it does not fit. It returns
		// dest so that calls can be chained.
		System.arraycopy(src, 0, dest, pos, src.length);
		return dest;
	}
}
