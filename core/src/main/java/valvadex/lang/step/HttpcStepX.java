package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One outgoing HTTP call: the hashes of its URL and host, its port and status, the callee
 * transaction id and the error hash when it failed.
 */
public class HttpcStepX extends Step {
	public int url;
	public int host;
	public int port;
	public int status;
	public long callee;
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public long error;

	public byte getStepType() {
		return StepEnum.HTTPC;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(url);
		out.writeInt(host);
		out.writeDecimal(port);
		out.writeDecimal(status);
		out.writeDecimal(callee);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		out.writeDecimal(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		url = in.readInt();
		host = in.readInt();
		port = (int) in.readDecimal();
		status = (int) in.readDecimal();
		callee = in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		error = in.readDecimal();
		return this;
	}
}
