package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One step of a transaction's profile. index is its place in the profile, parent the index of
 * the step it runs under (-1 at the top), start_time its start in ms from the transaction's start
 * and stack the hashes of the frames that BuildPos keeps.
 */
public abstract class Step {
	public int parent;
	public int index;
	public int start_time;
	public int[] stack;

	public abstract byte getStepType();

	public void write(DataOutputX out) {
		out.writeDecimal(parent);
		out.writeDecimal(index);
		out.writeDecimal(start_time);
		int n = stack == null ? 0 : stack.length;
		out.writeDecimal(n);
		for (int i = 0; i < n; i++)
			out.writeInt(stack[i]);
	}

	public Step read(DataInputX in) {
		parent = (int) in.readDecimal();
		index = (int) in.readDecimal();
		start_time = (int) in.readDecimal();
		int n = (int) in.readDecimal();
		if (n > 0) {
			stack = new int[n];
			for (int i = 0; i < n; i++)
				stack[i] = in.readInt();
		}
		return this;
	}

	/**
	 * Writes the steps, each as its type then its body; null is written as no step.
	 */
	public static byte[] toBytes(Step[] steps) {
		DataOutputX out = new DataOutputX();
		int n = steps == null ? 0 : steps.length;
		out.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			out.writeByte(steps[i].getStepType());
			steps[i].write(out);
		}
		return out.toByteArray();
	}

	public static Step[] toObjects(byte[] b) {
		DataInputX in = new DataInputX(b);
		Step[] steps = new Step[(int) in.readDecimal()];
		for (int i = 0; i < steps.length; i++)
			steps[i] = StepEnum.create(in.readByte()).read(in);
		return steps;
	}
}
