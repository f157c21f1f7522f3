/*
 * Sends jdbc:oracle:standin connections to one shared in-memory H2 database, named ora and kept
 * while the JVM runs, behind Oracle interface proxies, instead of an Oracle server.
 */
package valvadex.stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;

/**
 * Stand-in of an Oracle driver (no Oracle server can be had): for jdbc:oracle:standin it gives an
 * oracle.jdbc.OracleConnection that hands the JDBC calls to an in-memory H2 database.
 */
public class OracleStandIn implements Driver {
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return (Connection) oracle(DriverManager.getConnection("jdbc:h2:mem:ora;DB_CLOSE_DELAY=-1"), OracleConnection.class);
	}

	/** The H2 object seen through the Oracle interface; the JDBC objects it returns are too. */
	static Object oracle(final Object h2, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				Object r;
				try {
					r = h2.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(h2, args);
				} catch (NoSuchMethodException e) {
					// Oracle-only methods that H2 lacks throw SQLException here; the real driver
					// implements them.
					throw new SQLException("not in the stand-in: " + m.getName());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (r instanceof CallableStatement)
					return oracle(r, OracleCallableStatement.class);
				if (r instanceof PreparedStatement)
					return oracle(r, OraclePreparedStatement.class);
				if (r instanceof Statement)
					return oracle(r, OracleStatement.class);
				if (r instanceof ResultSet)
					return oracle(r, OracleResultSet.class);
				return r;
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:oracle:standin");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 12;
	}

	public int getMinorVersion() {
		return 2;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
