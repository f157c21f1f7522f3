package valvadex.e2e.ora;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.stubs.oracle.OracleStandIn;

/** Runs SQL on an Oracle driver connection inside a transaction, once a second. */
public class OracleApp {
	public static Connection open() throws Exception {
		return DriverManager.getConnection("jdbc:oracle:standin");
	}

	public static void main(String[] args) throws Exception {
		DriverManager.registerDriver(new OracleStandIn());
		for (int i = 0; i < 60; i++) {
			TraceContext ctx = TxTrace.startTx("/oracle-job");
			Connection c = open();
			// Prints whether the connection is an oracle.jdbc.OracleConnection, so a test can read
			// it from the output.
			System.out.println("connection " + c.getClass().getName() + " oracle=" + (c instanceof oracle.jdbc.OracleConnection));
			Statement s = c.createStatement();
			s.execute("CREATE TABLE IF NOT EXISTS ora_item(id INT, name VARCHAR(20))");
			// After an update statement getResultSet must be null; otherwise the run stops with an
			// exception.
			if (s.getResultSet() != null)
				throw new IllegalStateException("a result set after an update");
			PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ora_item WHERE name = ?");
			ps.setString(1, "x" + i);
			ResultSet rs = ps.executeQuery();
			rs.next();
			c.close();
			TxTrace.endTx(ctx, null);
			Thread.sleep(1000);
		}
	}
}
