package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of the wire; its type code (ValueEnum) precedes it in DataOutputX.writeValue.
 */
public abstract class Value {
	public abstract byte getValueType();

	public abstract void write(DataOutputX out) throws IOException;

	public abstract Value read(DataInputX in) throws IOException;
}
