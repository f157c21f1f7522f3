/*
 * Reads the SQL by following the statement's sqlObject field to that object's originalSql field.
 * Both Field handles are resolved once.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class Oracle_T4CPreparedStatement extends Accessor {
	Field sqlObject, originalSql;

	public String name() {
		return "oracle.jdbc.driver.T4CPreparedStatement";
	}

	@Override
	protected String get(Object o) throws Exception {
		if (originalSql == null) {
			synchronized (this) {
				if (originalSql == null) {
					// getDeclaredField only sees one class, so the lookup walks up to the
					// grandparent where sqlObject is declared. This ties the reader to that exact
					// hierarchy depth.
					Class oracleStatement = o.getClass().getSuperclass().getSuperclass();
					Field f = oracleStatement.getDeclaredField("sqlObject");
					f.setAccessible(true);
					sqlObject = f;
					Object oracleSql = f.get(o);

					f = oracleSql.getClass().getDeclaredField("originalSql");
					f.setAccessible(true);
					originalSql = f;
					return (String) f.get(oracleSql);
				}
			}
		}

		Object oracleSql = sqlObject.get(o);
		return (String) originalSql.get(oracleSql);
	}
}
