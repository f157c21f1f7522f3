package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit sent to the collector: its type code (see PackEnum), then its body.
 */
public interface Pack {
	short getPackType();

	void write(DataOutputX dout);

	Pack read(DataInputX din);
}
