/*
 * Reads originalSql from a statement of this class, resolving the Field handle once and reusing
 * it.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MySql_JDBC4PreparedStatement extends Accessor {
	Field originalSql;

	public String name() {
		return "com.mysql.jdbc.JDBC4PreparedStatement";
	}

	@Override
	protected String get(Object o) throws Exception {
		if (originalSql == null) {
			synchronized (this) {
				if (originalSql == null) {
					// getDeclaredField does not search superclasses, so the declaring class is
					// looked up explicitly and loaded uninitialized through the statement's class
					// loader.
					Class holder = Class.forName("com.mysql.jdbc.PreparedStatement", false, o.getClass().getClassLoader());
					Field f = holder.getDeclaredField("originalSql");
					f.setAccessible(true);
					originalSql = f;
				}
			}
		}

		return (String) originalSql.get(o);
	}

}
