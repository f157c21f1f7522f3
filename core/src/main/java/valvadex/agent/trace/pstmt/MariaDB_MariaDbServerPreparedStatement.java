/*
 * Reads the SQL of a server-side prepared statement by following its serverPrepareResult field to
 * that object's sql field. Both Field handles are cached after the first lookup.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class MariaDB_MariaDbServerPreparedStatement extends Accessor {
	Field serverPrepareResult, sql;

	public String name() {
		return "org.mariadb.jdbc.MariaDbServerPreparedStatement";
	}

	@Override
	protected String get(Object o) throws Exception {
		// Double-checked lazy init. serverPrepareResult is assigned before sql, so a non-null sql
		// means both handles are set. The first caller returns straight from the freshly resolved
		// fields.
		if (sql == null) {
			synchronized (this) {
				if (sql == null) {
					Field f = o.getClass().getDeclaredField("serverPrepareResult");
					f.setAccessible(true);
					serverPrepareResult = f;
					Object pre = f.get(o);

					f = pre.getClass().getDeclaredField("sql");
					f.setAccessible(true);
					sql = f;
					return (String) f.get(pre);
				}
			}
		}

		Object preResult = serverPrepareResult.get(o);
		return (String) sql.get(preResult);
	}

	/**
	 * Manual check in the same form as the client-side reader's.
	 */
	public static void main(String[] args) throws Exception {
		Class.forName("org.mariadb.jdbc.Driver");
		Connection c1 = DriverManager.getConnection("jdbc:mariadb://localhost:3306/mysql", "root", "");
		PreparedStatement p = c1.prepareStatement("select 1 from scouter");
		System.out.println(p.getClass().getName());
		System.out.println("sql: " + new MariaDB_MariaDbServerPreparedStatement().get(p));

	}
}
