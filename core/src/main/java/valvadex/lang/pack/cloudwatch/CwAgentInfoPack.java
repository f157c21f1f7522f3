/*
 * Pack carrying agent attributes in an int-keyed map, written after the common pack header and
 * read back in that order.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;

public class CwAgentInfoPack extends AbstractPack {
	public CwAgentInfoPack() {
	}

	public static final String HOST_IP = "host ip";
	/**
	 * Map key for the host IP attribute, made by hashing its label.
	 */
	public static final int hostIp = HashUtil.hash(HOST_IP);

	public IntMapValue attr = new IntMapValue();

	@Override
	public short getPackType() {
		return 20481;
	}

	@Override
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(attr);
	}

	
	@Override
	public Pack read(DataInputX din) {
		super.read(din);
		Value v = din.readValue();
		// If the stored value is not an IntMapValue, attr keeps its previous contents.
		if (v instanceof IntMapValue) {
			attr = (IntMapValue) v;
		}
		return this;
	}
}
