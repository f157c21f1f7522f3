package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One SQL execution: the hash of its text, the hash of its connection URL (dbc), its bound
 * parameters and the error hash when it failed.
 */
public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public String param;
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public long error;

	public byte getStepType() {
		return StepEnum.SQL;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(dbc);
		out.writeText(param);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		out.writeDecimal(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = in.readInt();
		dbc = in.readInt();
		param = in.readText();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		error = in.readDecimal();
		return this;
	}
}
