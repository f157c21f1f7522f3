package valvadex.agent.trace.sql;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.pstmt.ReflectPstmtProxy;
import valvadex.error.SLOW_SQL;
import valvadex.error.TOO_MANY_RECORDS;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * Entry points of the JDBC hooks and wrappers. A statement execute opens one SqlStepX on the
 * current context (start), which execute, executeUpdate, executeQuery or executeBatch close on
 * success and end closes on failure. JDBC objects are kept as Object, since this class may be
 * loaded where java.sql is not visible.
 */
public class TraceSQL {
	public static ISqlTrace isql = SqlTraceFactory.java8;

	private static Configure conf = Configure.getInstance();

	private static int DBC_OPEN;
	private static final int UNKNOWN = HashUtil.hash("unknown");

	public static Object start(Object stmt, String sql) {
		return start(TraceContextManager.getLocalContext(), stmt, sql, null);
	}

	public static Object start(Object stmt, SqlParameter param) {
		return start(TraceContextManager.getLocalContext(), stmt, param == null ? null : param.getSql(), param);
	}

	/**
	 * A null sql is read from the driver's prepared statement. While a step is open on the
	 * context, nested calls (a wrapper over a hooked driver) are not traced again; they only name
	 * the SQL of a step that a wrapper not knowing it (a pool's proxy) opened.
	 */
	static Object start(TraceContext ctx, Object stmt, String sql, SqlParameter param) {
		if (ctx == null || conf.sql_enabled == false)
			return null;
		if (ctx.sql != null) {
			if (sql != null && ctx.sql.hash == UNKNOWN) {
				ctx.sql.hash = HashUtil.hash(sql);
				DataTextAgent.SQL.add(ctx.sql.hash, sql);
			}
			return null;
		}
		try {
			if (sql == null)
				sql = ReflectPstmtProxy.getSql(stmt);
			if (sql == null)
				sql = "unknown";
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(sql);
			DataTextAgent.SQL.add(step.hash, sql);
			step.dbc = isql.getUrlHashFromStatement(stmt);
			if (param != null && conf.profile_sql_param_enabled)
				step.param = param.toString();
			if (conf.profile_sql_resource_enabled) {
				if (conf.trace_cpu_step_enabled)
					step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				if (conf.trace_malloc_step_enabled)
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
			BuildPos.profileSqlPos(step, sql);
			ctx.profile.push(step);
			ctx.sql = step;
			return new LocalContext(ctx, step);
		} catch (Throwable t) {
			Logger.println("A180", 10, t);
		}
		return null;
	}

	public static boolean execute(boolean r, Object stat) {
		end(stat, null);
		return r;
	}

	public static int executeUpdate(int r, Object stat) {
		end(stat, null);
		return r;
	}

	public static long executeLargeUpdate(long r, Object stat) {
		end(stat, null);
		return r;
	}

	public static int[] executeBatch(int[] r, Object stat) {
		end(stat, null);
		return r;
	}

	/**
	 * Returns rs as it is; its rows are counted by rsnext under the executed SQL.
	 */
	public static Object executeQuery(Object rs, Object stat) {
		if (stat != null && rs != null) {
			TraceContext ctx = ((LocalContext) stat).context;
			SqlStepX step = (SqlStepX) ((LocalContext) stat).step;
			ResultStat r = ctx.resultsql.get(step.hash);
			if (r == null) {
				r = new ResultStat(step.hash, step.dbc);
				ctx.resultsql.put(step.hash, r);
			}
			ctx.working_rs = rs;
			ctx.working_rstat = r;
		}
		end(stat, null);
		return rs;
	}

	public static void end(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SqlStepX step = (SqlStepX) lctx.step;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (thr != null) {
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 2, step.hash);
			} else if (step.elapsed > conf.profile_error_sql_time_max) {
				step.error = StatError.getInstance().addError(SLOW_SQL.o, SLOW_SQL.o.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 2, step.hash);
			}
			if (ctx.error == 0)
				ctx.error = step.error;
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.sql = null;
			ctx.profile.pop(step);
			MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);
			StatSql.getInstance().addSqlTime(ctx.service_hash, step.hash, step.dbc, step.elapsed, step.error != 0);
		} catch (Throwable t) {
			Logger.println("A181", 10, t);
		}
	}

	public static boolean rsnext(boolean b, Object rs) {
		return rsnext(TraceContextManager.getLocalContext(), b, rs);
	}

	/**
	 * Counts the rows of the result set that the last executeQuery returned; the fetch time is
	 * taken from the first row to the last.
	 */
	static boolean rsnext(TraceContext ctx, boolean b, Object rs) {
		if (ctx == null || ctx.working_rs != rs || ctx.working_rstat == null)
			return b;
		ResultStat r = ctx.working_rstat;
		long now = System.currentTimeMillis();
		if (r.first == 0)
			r.first = now;
		if (b) {
			r.count++;
			ctx.rs_count++;
			if (r.count - r.reported == conf.profile_error_jdbc_fetch_max) {
				long err = StatError.getInstance().addError(TOO_MANY_RECORDS.o, TOO_MANY_RECORDS.o.getMessage(),
						ctx.service_hash, ctx.profile, (byte) 2, r.sql);
				if (ctx.error == 0)
					ctx.error = err;
			}
		} else {
			rsclose(ctx, rs);
		}
		return b;
	}

	public static void rsclose(Object rs) {
		rsclose(TraceContextManager.getLocalContext(), rs);
	}

	static void rsclose(TraceContext ctx, Object rs) {
		if (ctx == null || ctx.working_rs != rs || ctx.working_rstat == null)
			return;
		ResultStat r = ctx.working_rstat;
		long time = r.first == 0 ? 0 : System.currentTimeMillis() - r.first;
		r.time += time;
		ctx.rs_time += time;
		MeterSQL.getInstance().addFetch(r.dbc, r.count - r.reported, time);
		r.reported = r.count;
		r.first = 0;
		ctx.working_rs = null;
		ctx.working_rstat = null;
	}

	public static void clear(Object stmt, SqlParameter param) {
		if (param != null)
			param.clear();
	}

	/**
	 * A hooked driver statement may not hold its parameter record (created in its constructor).
	 */
	private static void put(SqlParameter param, int idx, String value) {
		if (param != null)
			param.put(idx, value);
	}

	public static void set(SqlParameter param, int idx, boolean x) {
		put(param, idx, Boolean.toString(x));
	}

	public static void set(SqlParameter param, int idx, int x) {
		put(param, idx, Integer.toString(x));
	}

	public static void set(SqlParameter param, int idx, long x) {
		put(param, idx, Long.toString(x));
	}

	public static void set(SqlParameter param, int idx, float x) {
		put(param, idx, Float.toString(x));
	}

	public static void set(SqlParameter param, int idx, double x) {
		put(param, idx, Double.toString(x));
	}

	public static void set(SqlParameter param, int idx, Object x) {
		if (x instanceof byte[])
			put(param, idx, "[bytes]");
		else
			put(param, idx, String.valueOf(x));
	}

	public static void customOpen(String label) {
		customOpen(TraceContextManager.getLocalContext(), label);
	}

	static void customOpen(TraceContext ctx, String label) {
		if (ctx != null && conf.profile_custom_leak_enabled)
			ctx.customLeak++;
	}

	public static void customClose(String label) {
		customClose(TraceContextManager.getLocalContext(), label);
	}

	static void customClose(TraceContext ctx, String label) {
		if (ctx != null && conf.profile_custom_leak_enabled)
			ctx.customLeak--;
	}

	/**
	 * Called before a DataSource or DriverManager opens a connection; src is the data source or
	 * the JDBC url. Nested opens are timed once.
	 */
	public static Object dbcOpenStart(Object src) {
		return dbcOpenStart(TraceContextManager.getLocalContext(), src);
	}

	static Object dbcOpenStart(TraceContext ctx, Object src) {
		if (ctx == null || ctx.db_opening)
			return null;
		if (DBC_OPEN == 0) {
			DBC_OPEN = HashUtil.hash("OPEN-DBC");
			DataTextAgent.MESSAGE.add(DBC_OPEN, "OPEN-DBC");
		}
		ctx.db_opening = true;
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = DBC_OPEN;
		step.desc = (src instanceof String || src == null) ? (String) src : src.getClass().getName();
		return new LocalContext(ctx, step);
	}

	/**
	 * Returns the connection to hand to the application: wrapped through isql when
	 * trace_dbc_wrap_enabled.
	 */
	public static Object dbcOpenEnd(Object conn, Object stat) {
		if (stat == null)
			return conn;
		LocalContext lctx = (LocalContext) stat;
		TraceContext ctx = lctx.context;
		MessageStep step = (MessageStep) lctx.step;
		step.time = ctx.getElapsedTime() - step.start_time;
		ctx.dbc_time += step.time;
		ctx.db_opening = false;
		ctx.profile.add(step);
		if (conn == null || conf.trace_dbc_wrap_enabled == false)
			return conn;
		try {
			int url = isql.getURLHashFromConnection(conn);
			return isql.wrapConnection(conn, url, HashUtil.hash(step.desc));
		} catch (Throwable t) {
			Logger.println("A182", 10, t);
		}
		return conn;
	}

	public static void dbcOpenError(Object stat, Throwable thr) {
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		TraceContext ctx = lctx.context;
		MessageStep step = (MessageStep) lctx.step;
		step.time = ctx.getElapsedTime() - step.start_time;
		ctx.dbc_time += step.time;
		ctx.db_opening = false;
		ctx.profile.add(step);
		if (thr != null) {
			long err = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
					(byte) 0, 0);
			if (ctx.error == 0)
				ctx.error = err;
		}
	}
}
