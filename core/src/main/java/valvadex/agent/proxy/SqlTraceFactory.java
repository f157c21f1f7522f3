package valvadex.agent.proxy;

import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;

/**
 * Makes the JDBC reader of the extension jar sql for a loader that sees java.sql;
 * when it can't be loaded, one that reads nothing and wraps nothing. java8 is the one made with
 * the agent's own loader, where java.sql is visible up to Java 8.
 */
public class SqlTraceFactory {
	public static ISqlTrace java8 = create(SqlTraceFactory.class.getClassLoader());

	public static ISqlTrace create(ClassLoader loader) {
		Object o = ExtLoader.create("sql", "valvadex.xtra.sql.SqlTrace", loader);
		return o instanceof ISqlTrace ? (ISqlTrace) o : new ISqlTrace() {
			public int getUrlHashFromStatement(Object st) {
				return 0;
			}

			public int getUrlHashFromStatement(Object st, TextValue body) {
				return 0;
			}

			public int getURLHashFromConnection(Object conn) {
				return 0;
			}

			public Object wrapConnection(Object conn, int urlHash, int dbcHash) {
				return conn;
			}

			public int getUrlHashFromResultSet(Object result) {
				return 0;
			}
		};
	}
}
