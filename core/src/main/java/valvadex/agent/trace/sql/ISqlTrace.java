/*
 * Lets SQL tracing get a database URL hash from a statement, connection or result set, and wrap
 * connections.
 */
package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

public interface ISqlTrace {
	public int getUrlHashFromStatement(Object st);

	public int getUrlHashFromStatement(Object st, TextValue body);

	public int getURLHashFromConnection(Object conn);

	public Object wrapConnection(Object conn, final int urlHash, final int dbcHash);

	public int getUrlHashFromResultSet(Object result);

}
