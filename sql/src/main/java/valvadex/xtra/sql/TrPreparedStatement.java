package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Prepared statement of a DetectSimpleConnection that only hands back the wrapping connection from
 * getConnection; it reports nothing to TraceSQL.
 */
public class TrPreparedStatement extends WrPreparedStatement {

	public TrPreparedStatement(Connection conn, PreparedStatement inner) {
		super(conn, inner, null);
		traced = false;
	}
}
