package valvadex.xtra.sql;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * Callable statement of a DetectSimpleConnection that only hands back the wrapping connection from
 * getConnection; it reports nothing to TraceSQL.
 */
public class TrCallableStatement extends WrCallableStatement {

	public TrCallableStatement(Connection conn, CallableStatement inner) {
		super(conn, inner, null);
		traced = false;
	}
}
