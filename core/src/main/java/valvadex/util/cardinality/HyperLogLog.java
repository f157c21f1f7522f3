package valvadex.util.cardinality;

/**
 * HyperLogLog sketch that estimates the number of distinct long values offered to it, with 8192
 * one-byte registers (about 1.2% standard error). getBytes returns the registers in index order.
 */
public class HyperLogLog {
	private static final int P = 13;
	private byte[] registers = new byte[1 << P];

	public void offer(long value) {
		long h = value * 0x9E3779B97F4A7C15L;
		h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
		h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
		h ^= h >>> 33;
		int idx = (int) (h >>> (64 - P));
		byte rank = (byte) (Long.numberOfLeadingZeros((h << P) | (1L << (P - 1))) + 1);
		if (rank > registers[idx])
			registers[idx] = rank;
	}

	public long cardinality() {
		double m = registers.length;
		double sum = 0;
		int zeros = 0;
		for (byte r : registers) {
			sum += 1.0 / (1L << r);
			if (r == 0)
				zeros++;
		}
		double est = 0.7213 / (1 + 1.079 / m) * m * m / sum;
		if (est <= 2.5 * m && zeros > 0)
			est = m * Math.log(m / zeros);
		return Math.round(est);
	}

	public byte[] getBytes() {
		return registers.clone();
	}
}
