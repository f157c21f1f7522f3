/*
 * Variant of AbstractDbTablePack differing only by pack type.
 */
package valvadex.lang.pack.db;

public class DbDbSizePack extends AbstractDbTablePack {
	
	@Override
	public short getPackType() {
		return 16395;
	}
}
