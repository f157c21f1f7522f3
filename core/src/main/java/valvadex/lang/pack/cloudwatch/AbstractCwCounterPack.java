/*
 * Base for this package's counter packs: write and read only defer to AbstractPack, so subclasses
 * supply the pack type and any extra fields.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

public abstract class AbstractCwCounterPack extends AbstractPack {

	public AbstractCwCounterPack() {
	}
	
	
	public abstract short getPackType();

	public void write(DataOutputX dout) {
		super.write(dout);
	}

	
	public Pack read(DataInputX din) {
		super.read(din);
		return this;
	}
}
