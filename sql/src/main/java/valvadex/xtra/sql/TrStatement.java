package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Statement of a DetectSimpleConnection that only hands back the wrapping connection from
 * getConnection; it reports nothing to TraceSQL.
 */
public class TrStatement extends WrStatement {

	public TrStatement(Connection conn, Statement inner) {
		super(conn, inner);
		traced = false;
	}
}
