package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A mark in the profile where an active stack was dumped; seq is that of the ActiveStackPack1.
 */
public class ActiveStackStep extends Step {
	public long seq;
	public boolean hasCallstack;

	public ActiveStackStep() {
	}

	public ActiveStackStep(long seq) {
		this.seq = seq;
	}

	public byte getStepType() {
		return StepEnum.ACTIVE_STACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(seq);
		out.writeBoolean(hasCallstack);
	}

	public Step read(DataInputX in) {
		super.read(in);
		seq = in.readLong();
		hasCallstack = in.readBoolean();
		return this;
	}
}
