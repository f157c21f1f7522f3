package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One socket connect: the remote address and port, and the error hash when it failed.
 */
public class SocketStep extends Step {
	public byte[] ipaddr;
	public int port;
	public int elapsed;
	public long error;

	public byte getStepType() {
		return StepEnum.SOCKET;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeBlob(ipaddr);
		out.writeDecimal(port);
		out.writeDecimal(elapsed);
		out.writeDecimal(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		ipaddr = in.readBlob();
		port = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		error = in.readDecimal();
		return this;
	}
}
