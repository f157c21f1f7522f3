/*
 * Reads the SQL of a client-side prepared statement from its private sqlQuery field.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class MariaDB_MariaDbClientPreparedStatement extends Accessor {
	public String name() {
		return "org.mariadb.jdbc.MariaDbClientPreparedStatement";
	}

	@Override
	protected String get(Object o) throws Exception {
		// The field is looked up on every call, and getDeclaredField only sees fields declared on
		// the runtime class itself.
		Field f = o.getClass().getDeclaredField("sqlQuery");
		f.setAccessible(true);
		return (String) f.get(o);
	}

	/**
	 * Manual check: prepares a query on a local database and prints the statement class and the
	 * SQL read back through get.
	 */
	public static void main(String[] args) throws Exception {
		Class.forName("org.mariadb.jdbc.Driver");
		Connection c1 = DriverManager.getConnection("jdbc:mariadb://localhost:3306/mysql", "root", "");
		PreparedStatement p = c1.prepareStatement("select 1 from scouter where 1=1");
		System.out.println(p.getClass().getName());
		System.out.println("sql: " + new MariaDB_MariaDbClientPreparedStatement().get(p));

	}
}
