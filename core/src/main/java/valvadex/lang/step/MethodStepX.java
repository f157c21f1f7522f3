/*
 * Carries one traced method step: the shared Step header first, then the method hash as a fixed
 * int and the three counters as decimals.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A traced method call; start_cpu and start_mem are offsets from the transaction's start.
 */
public class MethodStepX extends Step {
	public int hash;
	public int elapsed;
	public int start_cpu;
	public int start_mem;

	public byte getStepType() {
		return StepEnum.METHOD;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(hash);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
	}

	/**
	 * Reads the fields in the same order write emits them; each decimal comes back as a long and
	 * is cast to int.
	 */
	public Step read(DataInputX in) {
		super.read(in);
		hash = in.readInt();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		return this;
	}
}
