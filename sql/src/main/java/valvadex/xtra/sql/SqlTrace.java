package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.proxy.ExtLoader;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;

/**
 * The JDBC side of TraceSQL, loaded by SqlTraceFactory from this extension jar: the url hashes
 * come from JdbcUrls, and a connection is wrapped for leak detection, in a DetectConnection when
 * dbc_dup_event_enabled asks for the duplicate-thread check, else in a DetectSimpleConnection
 * carrying the current service.
 */
public class SqlTrace implements ISqlTrace {

	public int getUrlHashFromStatement(Object st) {
		return JdbcUrls.getURLHash((Statement) st);
	}

	public int getUrlHashFromStatement(Object st, TextValue body) {
		return JdbcUrls.getURLHash((Statement) st, body);
	}

	public int getURLHashFromConnection(Object conn) {
		return JdbcUrls.getURLHash((Connection) conn);
	}

	public Object wrapConnection(Object conn, int urlHash, int dbcHash) {
		Object ora = wrapOracle(conn);
		if (ora != null)
			return ora;
		if (Configure.getInstance().dbc_dup_event_enabled)
			return new DetectConnection((Connection) conn, urlHash);
		TraceContext ctx = TraceContextManager.getLocalContext();
		return new DetectSimpleConnection((Connection) conn, urlHash, ctx == null ? 0 : ctx.service_hash);
	}

	/**
	 * An Oracle driver's connection is wrapped in the oracle extension's WrConnection, loaded in a
	 * child of the driver's loader, so that the application can still cast to Oracle's interfaces.
	 */
	private static Object wrapOracle(Object conn) {
		ClassLoader loader = conn.getClass().getClassLoader();
		try {
			Class ora = Class.forName("oracle.jdbc.OracleConnection", false, loader);
			if (!ora.isInstance(conn))
				return null;
			return ExtLoader.load("oracle", "valvadex.oracle.WrConnection", loader).getConstructor(ora).newInstance(conn);
		} catch (Throwable t) {
			return null;
		}
	}

	public int getUrlHashFromResultSet(Object result) {
		return JdbcUrls.getURLHash((ResultSet) result);
	}
}
