/*
 * Returns the SQL text of a prepared statement whose exact class has a registered reader. Results
 * are cached by the statement's identity hash code in a map sized from cache_pstmt_size, which is
 * resized whenever the configuration changes.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class ReflectPstmtProxy {
	private static IntKeyLinkedMap<String> sqlMap = new IntKeyLinkedMap<String>(1001, 0.9f);

	private static StringKeyLinkedMap<Accessor> handler = new StringKeyLinkedMap<Accessor>(107, 1);

	static {
		add(new MySql_JDBC4PreparedStatement());
		add(new MySql_JDBC42PreparedStatement());

		add(new MariaDB_MariaDbClientPreparedStatement());
		add(new MariaDB_MariaDbServerPreparedStatement());

		add(new Oracle_T4CPreparedStatement());

		ConfObserver.add("ReflectPstmtProxy", new Runnable() {
			public void run() {
				sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
			}
		});

		sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
	}

	private static void add(Accessor a) {
		handler.put(a.name(), a);
	}

	public static String getSql(Object o) {
		// Lookup is by exact runtime class name, so subclasses of a supported class get null.
		Accessor acc = handler.get(o.getClass().getName());
		if (acc == null) {
			return null;
		}

		int id = System.identityHashCode(o);
		String sql = sqlMap.get(id);
		if (sql != null) {
			return sql;
		}

		sql = acc.getSql(o);
		// Null results are not cached, so the reader is asked again on the next call.
		if (sql != null) {
			sqlMap.put(id, sql);
		}
		return sql;
	}

}
