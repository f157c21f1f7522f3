/*
 * Database counter pack that differs only by its pack type.
 */
package valvadex.lang.pack.db;

public class DbCounterMinPack extends AbstractDbCounterPack {
	
	@Override
	public short getPackType() {
		return 16391;
	}
}
