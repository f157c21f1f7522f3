/*
 * Wraps a DataInputStream and turns every checked IOException into the unchecked DataIOException.
 * The other reads build on readByte, readShort, readInt and readLong. A decimal picks one of these
 * by its width byte, and blobs and texts read a decimal length and then that many bytes. Values
 * and packs read a type code, create an empty instance through ValueEnum or PackEnum, and let it
 * read its own fields from this stream.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Reads what DataOutputX writes, from a byte array or a stream. I/O failures, an early end and an
 * unknown value or pack type are thrown as DataIOException.
 */
public class DataInputX {
	private DataInputStream in;

	public DataInputX(byte[] buf) {
		this(buf, 0);
	}

	public DataInputX(byte[] buf, int offset) {
		// Reads from offset up to the end of buf.
		this.in = new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public int available() {
		try {
			return in.available();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	private byte[] read(int len) {
		byte[] b = new byte[len];
		try {
			// readFully throws EOFException, an IOException, when the input ends early, so a short
			// input surfaces as DataIOException.
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return b;
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public boolean readBoolean() {
		// Any nonzero byte reads as true.
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * The width byte picks how many bytes follow, and the result is sign-extended. For example, 02
	 * 01 2C reads a short of 300, and 00 reads 0 with no further bytes.
	 */
	public long readDecimal() {
		byte len = readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		default:
			throw new DataIOException("bad decimal width " + len);
		}
	}

	public byte[] readBlob() {
		return read((int) readDecimal());
	}

	/**
	 * A null text is written as a zero length, so it reads back as an empty string rather than
	 * null.
	 */
	public String readText() {
		try {
			return new String(readBlob(), "UTF-8");
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public Value readValue() {
		byte type = readByte();
		// A type code that ValueEnum does not know gives null, and that becomes DataIOException
		// before any value bytes are read.
		Value v = ValueEnum.create(type);
		if (v == null)
			throw new DataIOException("unknown value type " + type);
		try {
			return v.read(this);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public Pack readPack() {
		// The pack type is two bytes, matching DataOutputX.writePack.
		short type = readShort();
		Pack p = PackEnum.create(type);
		if (p == null)
			throw new DataIOException("unknown pack type " + type);
		return p.read(this);
	}

	/**
	 * Decodes four big-endian bytes at pos, mirroring DataOutputX.toBytes; for example, 00 00 01
	 * 02 gives 258.
	 */
	public static int toInt(byte[] buf, int pos) {
		return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
	}
}
