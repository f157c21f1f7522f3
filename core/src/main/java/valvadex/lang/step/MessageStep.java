package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A message in the profile: the hash of its title, a text, and a time and a value of the
 * caller's choosing.
 */
public class MessageStep extends Step {
	public int hash;
	public String desc;
	public int time;
	public int value;

	public byte getStepType() {
		return StepEnum.MESSAGE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(hash);
		out.writeText(desc);
		out.writeDecimal(time);
		out.writeDecimal(value);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = in.readInt();
		desc = in.readText();
		time = (int) in.readDecimal();
		value = (int) in.readDecimal();
		return this;
	}
}
