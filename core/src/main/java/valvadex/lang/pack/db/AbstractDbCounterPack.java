package valvadex.lang.pack.db;

import valvadex.lang.pack.AbstractPack;

/**
 * Base of the database counter packs; a concrete pack only gives its type.
 */
public abstract class AbstractDbCounterPack extends AbstractPack {
}
