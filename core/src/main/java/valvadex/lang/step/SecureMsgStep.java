package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An encrypted message in the profile: the hash of its title, the encrypted text and the low
 * byte of the plain text's CRC32.
 */
public class SecureMsgStep extends Step {
	public int hash;
	public byte[] value;
	public byte crc;

	public byte getStepType() {
		return StepEnum.SECURE_MSG;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(hash);
		out.writeBlob(value);
		out.writeByte(crc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = in.readInt();
		value = in.readBlob();
		crc = in.readByte();
		return this;
	}
}
