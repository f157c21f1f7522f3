/*
 * Round-trips values through DataOutputX and DataInputX, checking the variable-width decimal
 * sizes, text and blob framing, and failure on truncated input.
 */
package valvadex.io;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DataIOTest {

	@Test
	public void decimalTakesTheSmallestWidthAndRoundTrips() {
		long[] v = { 0, 1, -1, 127, 128, -128, -129, 32767, 32768, -32768, -32769, Integer.MAX_VALUE,
				Integer.MAX_VALUE + 1L, Integer.MIN_VALUE, Integer.MIN_VALUE - 1L, Long.MAX_VALUE, Long.MIN_VALUE };
		// The widths are one leading byte plus 1, 2, 4 or 8 value bytes, and zero takes the
		// leading byte alone; e.g. 128 no longer fits one byte and takes 1 + 2 = 3.
		int[] size = { 1, 2, 2, 2, 3, 2, 3, 3, 5, 3, 5, 5, 9, 5, 9, 9, 9 };
		for (int i = 0; i < v.length; i++) {
			byte[] b = new DataOutputX().writeDecimal(v[i]).toByteArray();
			assertEquals("size of " + v[i], size[i], b.length);
			assertEquals(v[i], new DataInputX(b).readDecimal());
		}
	}

	@Test
	public void textAndBlobRoundTrip() {
		DataOutputX out = new DataOutputX();
		out.writeText("").writeText(null).writeText("한글 é ☃").writeBlob(new byte[300]).writeInt(-7);
		DataInputX in = new DataInputX(out.toByteArray());
		assertEquals("", in.readText());
		// Text written as null reads back as the empty string.
		assertEquals("", in.readText());
		assertEquals("한글 é ☃", in.readText());
		assertEquals(300, in.readBlob().length);
		assertEquals(-7, in.readInt());
		// Zero bytes left shows that every write was consumed by exactly one read.
		assertEquals(0, in.available());
	}

	@Test(expected = DataIOException.class)
	public void readingPastTheEndFails() {
		byte[] b = new DataOutputX().writeText("abc").toByteArray();
		// Dropping the last byte must raise DataIOException instead of returning a shortened
		// string.
		new DataInputX(Arrays.copyOf(b, b.length - 1)).readText();
	}
}
