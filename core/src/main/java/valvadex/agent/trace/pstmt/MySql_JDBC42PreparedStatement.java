/*
 * Reads a statement's originalSql field and caches the Field handle after the first lookup.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MySql_JDBC42PreparedStatement extends Accessor {
	Field originalSql;

	public String name() {
		return "com.mysql.jdbc.JDBC42PreparedStatement";
	}

	@Override
	protected String get(Object o) throws Exception {
		if (originalSql == null) {
			synchronized (this) {
				if (originalSql == null) {
					// The field is declared on the superclass, so that class is resolved through
					// the statement's own class loader without initializing it.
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
