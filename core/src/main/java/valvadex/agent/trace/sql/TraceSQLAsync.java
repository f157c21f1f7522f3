/*
 * Forwards SQL tracing calls to TraceSQL with the context of the current async request. The calls
 * that open or read work (the start calls, the result-set calls, the custom open and close, and
 * the connection-open start) look up that context on each call. The execute, end and
 * connection-open end and error calls carry no context. They pass the statement object and the
 * result straight through, so their return value is whatever TraceSQL returns.
 */
package valvadex.agent.trace.sql;

import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContextManager;

/**
 * TraceSQL for Play 2 mode: the same entry points, tied to the context from
 * getCurrentAsyncContext instead of the thread-local one.
 */
public class TraceSQLAsync {

	public static Object start(Object stmt, String sql) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, sql, null);
	}

	/**
	 * With a null parameter, the SQL text and the parameter reach TraceSQL as null.
	 */
	public static Object start(Object stmt, SqlParameter param) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, param == null ? null : param.getSql(),
				param);
	}

	/**
	 * No context lookup is needed here, because TraceSQL receives only the statement object and
	 * the driver's result.
	 */
	public static boolean execute(boolean r, Object stat) {
		return TraceSQL.execute(r, stat);
	}

	public static int executeUpdate(int r, Object stat) {
		return TraceSQL.executeUpdate(r, stat);
	}

	public static long executeLargeUpdate(long r, Object stat) {
		return TraceSQL.executeLargeUpdate(r, stat);
	}

	public static int[] executeBatch(int[] r, Object stat) {
		return TraceSQL.executeBatch(r, stat);
	}

	public static Object executeQuery(Object rs, Object stat) {
		return TraceSQL.executeQuery(rs, stat);
	}

	public static void end(Object stat, Throwable thr) {
		TraceSQL.end(stat, thr);
	}

	/**
	 * The context is looked up on every row read, so each call pays for one getCurrentAsyncContext
	 * call.
	 */
	public static boolean rsnext(boolean b, Object rs) {
		return TraceSQL.rsnext(TraceContextManager.getCurrentAsyncContext(), b, rs);
	}

	public static void rsclose(Object rs) {
		TraceSQL.rsclose(TraceContextManager.getCurrentAsyncContext(), rs);
	}

	public static void customOpen(String label) {
		TraceSQL.customOpen(TraceContextManager.getCurrentAsyncContext(), label);
	}

	public static void customClose(String label) {
		TraceSQL.customClose(TraceContextManager.getCurrentAsyncContext(), label);
	}

	public static Object dbcOpenStart(Object src) {
		return TraceSQL.dbcOpenStart(TraceContextManager.getCurrentAsyncContext(), src);
	}

	public static Object dbcOpenEnd(Object conn, Object stat) {
		return TraceSQL.dbcOpenEnd(conn, stat);
	}

	public static void dbcOpenError(Object stat, Throwable thr) {
		TraceSQL.dbcOpenError(stat, thr);
	}
}
