/*
 * Turns a JDBC connection into a cached int hash of its URL, registering the URL text under that
 * hash in the DBC, method and error text tables. The cache maps a connection's identity hash, or
 * in getURLHashDummy the URL's String.hashCode, to the URL hash. A reset hook registered at class
 * load empties it. Every public entry returns 0 on null input or on any failure.
 */
package valvadex.xtra.sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class JdbcUrls {

	static {
		// Registered under this class's name so a text reset also clears the cache and URLs get
		// registered again.
		DataTextAgent.resets.put(JdbcUrls.class.getName(), new Runnable() {
			public void run() {
				JdbcUrls.table.clear();
			}
		});
	}

	/**
	 * Holds at most 3001 entries; a stored 0 reads as a miss, so a URL whose hash is 0 is worked
	 * out again on each call.
	 */
	static IntIntLinkedMap table = new IntIntLinkedMap(2001, 1f).setMax(3001);

	private static Configure conf = Configure.getInstance();

	public static int getURLHash(ResultSet rs) {
		try {
			return getURLHash(rs.getStatement().getConnection());
		} catch (Throwable t) {
			return 0;
		}
	}

	public static int getURLHash(Statement stmt) {
		try {
			return getURLHash(stmt.getConnection());
		} catch (Throwable t) {
			return 0;
		}
	}

	public static int getURLHash(Statement stmt, TextValue conName) {
		try {
			Connection con = stmt.getConnection();
			// conName is set before hashing, so it holds the class name even when hashing fails
			// and 0 is returned.
			conName.value = con.getClass().getName();
			return getURLHash(con);
		} catch (Throwable t) {
			return 0;
		}
	}

	public static int getURLHash(Connection con) {
		if (con == null)
			return 0;

		int con_hash = System.identityHashCode(con);
		int dbc_hash = table.get(con_hash);
		if (dbc_hash != 0)
			return dbc_hash;

		try {
			String url = getURL(con);
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.DBC.add(dbc_hash, url);
			DataTextAgent.addMethod(dbc_hash, url);
			DataTextAgent.ERROR.add(dbc_hash, url);
			table.put(con_hash, dbc_hash);
			return dbc_hash;
		} catch (Throwable t) {
			return 0;
		}
	}

	private static String getURL(Connection con) throws SQLException {
		// With the edb option on, the host spec is read by reflection and any failure falls back
		// to the metadata URL; a null metadata URL becomes "jdbc".
		if (conf.jdbc_edb_multi_url_enabled) {
			try {
				Object o = call(con, "getQueryExecutor");
				Object hostSpec = call(o, "getHostSpec");
				return "jdbc:edb:" + hostSpec;
			} catch (Throwable t) {
			}
		}
		String url = con.getMetaData().getURL();
		if (url == null) {
			url = "jdbc";
		}
		return url;
	}
    /**
     * Registers a URL hash from the URL text alone, without a live connection.
     */
	public static int getURLHashDummy(String url) {
		if (url == null) {
			return 0;
		}
		// These keys share the table with identity hashes from getURLHash(Connection).
		int con_hash = url.hashCode();
		int dbc_hash = table.get(con_hash);
		if (dbc_hash != 0) {
			return dbc_hash;
		}
		try {
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.DBC.add(dbc_hash, url);
			DataTextAgent.addMethod(dbc_hash, url);
			DataTextAgent.ERROR.add(dbc_hash, url);
			table.put(con_hash, dbc_hash);
			return dbc_hash;
		} catch (Throwable t) {
			return 0;
		}
	}
	private static Object call(Object o, String method) throws Exception {
		// getMethod finds only public methods, inherited ones included, and this call asks for one
		// with no parameters.
		Method m = o.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(o);
	}

}
