package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.step.Step;

/**
 * One occurrence of an error: its code, the service it broke, its message and stack, and the
 * profile steps up to it.
 */
public class ErrorSnapPack1 extends AbstractPack {
	public long error;
	public int service;
	public String message;
	public String stack;
	public Step[] steps;

	public short getPackType() {
		return 9;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeLong(error);
		dout.writeInt(service);
		dout.writeText(message);
		dout.writeText(stack);
		dout.writeBlob(Step.toBytes(steps));
	}

	public Pack read(DataInputX din) {
		super.read(din);
		error = din.readLong();
		service = din.readInt();
		message = din.readText();
		stack = din.readText();
		steps = Step.toObjects(din.readBlob());
		return this;
	}
}
