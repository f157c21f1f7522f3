package valvadex.lang.pack.db;

import valvadex.lang.pack.AbstractPack;

/**
 * Base of the database table packs; a concrete pack only gives its type.
 */
public abstract class AbstractDbTablePack extends AbstractPack {
}
