/*
 * Wraps an Oracle prepared statement so that each method here forwards its call to the inner
 * driver statement, while some positional binds and the three main execute calls are also reported
 * to TraceSQL. Traced setters bind on the driver first and then record into one SqlParameter,
 * which also holds the SQL text given at construction. For LOB, array and XML values the setters
 * record a fixed label in place of the value. execute, executeQuery and executeUpdate open a trace
 * with TraceSQL.start, report the outcome on success and call TraceSQL.end with the throwable on
 * failure. Named (AtName) setters, stream setters, Oracle-typed setters, batch calls and
 * executeLargeUpdate are plain forwards that leave the trace untouched.
 */
package valvadex.oracle;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.util.Calendar;

import oracle.jdbc.OracleParameterMetaData;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.sql.TraceSQL;

/**
 * Passes the same inner statement up to WrStatement. Because the class implements
 * OraclePreparedStatement, code that casts to the Oracle interface can use the wrapper. Every
 * method is final, so a subclass cannot bypass the forwarding or tracing.
 */
public class WrPreparedStatement extends WrStatement implements OraclePreparedStatement {
	/**
	 * Holds the SQL text and the bind values traced for this statement. One instance lasts for the
	 * whole life of the wrapper and is reused across executions. TraceSQL.set and TraceSQL.clear
	 * change it, and it is handed to TraceSQL.start on each execution. It is package-private, so
	 * other classes in valvadex.oracle can reach it.
	 */
	final SqlParameter param = new SqlParameter();
	/**
	 * This is the same object handed to WrStatement, kept here under its Oracle prepared-statement
	 * type so the Oracle-specific calls below need no cast.
	 */
	private OraclePreparedStatement inner;

	/**
	 * The SQL text goes into param before any value is bound, so every later TraceSQL call that
	 * receives param has the statement text even when no parameter is ever set.
	 */
	public WrPreparedStatement(WrConnection conn, OraclePreparedStatement inner, String sql) {
		super(conn, inner);
		this.inner = inner;
		param.setSql(sql);
	}

	/**
	 * Binds on the driver first and records the value afterwards. If the driver rejects the index
	 * or value with SQLException, TraceSQL.set is never reached, so param only ever receives
	 * values the driver accepted. Each traced setter below keeps this same order.
	 */
	@Override
	public final void setBoolean(int parameterIndex, boolean x) throws SQLException {
		inner.setBoolean(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setByte(int parameterIndex, byte x) throws SQLException {
		inner.setByte(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setShort(int parameterIndex, short x) throws SQLException {
		inner.setShort(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setInt(int parameterIndex, int x) throws SQLException {
		inner.setInt(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setLong(int parameterIndex, long x) throws SQLException {
		inner.setLong(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setFloat(int parameterIndex, float x) throws SQLException {
		inner.setFloat(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setDouble(int parameterIndex, double x) throws SQLException {
		inner.setDouble(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
		inner.setTimestamp(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * The calendar goes to the driver only. TraceSQL.set receives the Timestamp as passed, so the
	 * traced value carries no information about the calendar used for conversion. The same holds
	 * for the calendar overloads of setTime and setDate.
	 */
	@Override
	public final void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterIndex, x, cal);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * URL values bound by index are traced here, while the named setURLAtName near the end is a
	 * plain forward.
	 */
	@Override
	public final void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		inner.setURL(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
		inner.setTime(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterIndex, x, cal);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Brackets the driver call between TraceSQL.start and either TraceSQL.execute on success or
	 * TraceSQL.end on failure, so each started trace is closed by exactly one of those two paths.
	 */
	@Override
	public final boolean execute() throws SQLException {
		// stat starts as null so the catch blocks can pass it to TraceSQL.end even when
		// TraceSQL.start itself throws before assigning it.
		Object stat = null;
		try {
			// Starts the trace before the driver runs, handing it the inner statement and the
			// values collected in param so far.
			stat = TraceSQL.start(inner, param);
			boolean r = inner.execute();
			// This is reached only after the driver call succeeds. If TraceSQL.execute itself
			// throws, the matching catch below still calls TraceSQL.end with that exception, so
			// the trace is closed either way.
			TraceSQL.execute(r, stat);
			return r;
		} catch (SQLException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (RuntimeException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Error e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Throwable e) {
			TraceSQL.end(stat, e);
			throw new SQLException(e);
		}
	}

	@Override
	public final ResultSet executeQuery() throws SQLException {
		Object stat = null;
		try {
			stat = TraceSQL.start(inner, param);

			// The cast gives TraceSQL.executeQuery and WrResultSet the Oracle type. If the driver
			// returned some other ResultSet, the ClassCastException is a RuntimeException, goes
			// through that branch and ends the trace.
			OracleResultSet r = (OracleResultSet) inner.executeQuery();
			// The result set is reported before any wrapping, so TraceSQL receives the driver's
			// own object rather than a WrResultSet.
			TraceSQL.executeQuery(r, stat);
			// The conf flag wrapper_rs_enabled picks the return value. When it is false, the
			// caller gets the driver's result set as is. Otherwise the caller gets a WrResultSet
			// built from the inner statement and that result set.
			if (conf.wrapper_rs_enabled == false)
				return r;

			return new WrResultSet(inner, r);
		} catch (SQLException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (RuntimeException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Error e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Throwable e) {
			TraceSQL.end(stat, e);
			throw new SQLException(e);
		}
	}

	@Override
	public final int executeUpdate() throws SQLException {
		Object stat = null;
		try {
			stat = TraceSQL.start(inner, param);
			int r = inner.executeUpdate();
			// The caller receives whatever TraceSQL.executeUpdate returns for r, not r taken
			// directly, so the row count passes through the tracer on its way out.
			return TraceSQL.executeUpdate(r, stat);
		} catch (SQLException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (RuntimeException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Error e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (Throwable e) {
			TraceSQL.end(stat, e);
			throw new SQLException(e);
		}
	}

	@Override
	public final void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterIndex, sqlType, typeName);
		// A null is recorded whatever the SQL type or type name, so both setNull overloads leave
		// the same traced value and typed nulls are not told apart.
		TraceSQL.set(param, parameterIndex, null);
	}

	@Override
	public final void setNull(int parameterIndex, int sqlType) throws SQLException {
		inner.setNull(parameterIndex, sqlType);
		TraceSQL.set(param, parameterIndex, null);
	}

	@Override
	public final void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * x is passed straight to TraceSQL.set, so a null string is recorded as null, just as setNull
	 * would record it.
	 */
	@Override
	public final void setString(int parameterIndex, String x) throws SQLException {
		inner.setString(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setBytes(int parameterIndex, byte[] x) throws SQLException {
		inner.setBytes(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterIndex, x, cal);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		inner.setDate(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Stream binds, here and in the setBinaryStream, setCharacterStream and setUnicodeStream
	 * overloads, call no TraceSQL method. The stream is never handed to the trace and param
	 * receives nothing for these calls.
	 */
	@Override
	public final void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public final void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterIndex, x);
	}

	@Override
	public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * The annotation only silences the deprecation warning for the JDBC setUnicodeStream method.
	 * The call is still forwarded as usual.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public final void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public final void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterIndex, x);
	}

	/**
	 * The driver clears its binds first, and TraceSQL.clear then gets both the inner statement and
	 * param. If the driver throws, TraceSQL.clear is skipped and param keeps whatever was recorded
	 * before.
	 */
	@Override
	public final void clearParameters() throws SQLException {
		inner.clearParameters();
		TraceSQL.clear(inner, param);
	}

	/**
	 * Each of the three int-typed setObject overloads records only x. The target SQL type and
	 * scale reach the driver but not the trace.
	 */
	@Override
	public final void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType, scale);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType);
		TraceSQL.set(param, parameterIndex, x);
	}

	@Override
	public final void setObject(int parameterIndex, Object x) throws SQLException {
		inner.setObject(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Forwarded without tracing. param is neither copied nor cleared per batch entry, so later set
	 * calls keep recording into the same SqlParameter.
	 */
	@Override
	public final void addBatch() throws SQLException {
		inner.addBatch();
	}

	@Override
	public final void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public final void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public final void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public final void setRef(int parameterIndex, Ref x) throws SQLException {
		inner.setRef(parameterIndex, x);
	}

	/**
	 * The InputStream overloads of setBlob record nothing, unlike setBlob(Blob) just below, which
	 * records a label.
	 */
	@Override
	public final void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		inner.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public final void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		inner.setBlob(parameterIndex, inputStream);
	}

	/**
	 * Records the fixed label "[blob]" instead of x, so the trace never calls into the Blob
	 * object.
	 */
	@Override
	public final void setBlob(int parameterIndex, Blob x) throws SQLException {
		inner.setBlob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[blob]");
	}

	/**
	 * Both Reader overloads record "[reader]" and the Clob overload records "[clob]". The length
	 * argument is not traced.
	 */
	@Override
	public final void setClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setClob(parameterIndex, reader);
		TraceSQL.set(param, parameterIndex, "[reader]");
	}

	@Override
	public final void setClob(int parameterIndex, Clob x) throws SQLException {
		inner.setClob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[clob]");
	}

	@Override
	public final void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setClob(parameterIndex, reader, length);
		TraceSQL.set(param, parameterIndex, "[reader]");
	}

	/**
	 * Records "[arr]" for a java.sql.Array, whereas the Oracle setARRAY setter below records
	 * nothing.
	 */
	@Override
	public final void setArray(int parameterIndex, Array x) throws SQLException {
		inner.setArray(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[arr]");
	}

	/**
	 * Returns the driver's metadata object unwrapped. getParameterMetaData below does the same.
	 */
	@Override
	public final ResultSetMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	@Override
	public final java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
		return inner.getParameterMetaData();
	}

	/**
	 * Like setNString and both setNCharacterStream overloads below, this setter forwards without
	 * any TraceSQL call.
	 */
	@Override
	public final void setRowId(int parameterIndex, RowId x) throws SQLException {
		inner.setRowId(parameterIndex, x);
	}

	@Override
	public final void setNString(int parameterIndex, String value) throws SQLException {
		inner.setNString(parameterIndex, value);
	}

	@Override
	public final void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public final void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value, length);
	}

	/**
	 * All three setNClob overloads record "[nclob]", whether given a Reader or an NClob. The
	 * length is not traced.
	 */
	@Override
	public final void setNClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setNClob(parameterIndex, reader);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	@Override
	public final void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setNClob(parameterIndex, reader, length);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	@Override
	public final void setNClob(int parameterIndex, NClob x) throws SQLException {
		inner.setNClob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	/**
	 * Records "[xml]" rather than the SQLXML object.
	 */
	@Override
	public final void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		inner.setSQLXML(parameterIndex, xmlObject);
		TraceSQL.set(param, parameterIndex, "[xml]");
	}

	/**
	 * The Oracle-typed setters from here on (CLOB, DATE, BLOB, CHAR, BFILE, ARRAY and the others)
	 * forward to the inner method of the same name and leave param untouched, even where the
	 * matching JDBC setter above is traced.
	 */
	@Override
	public final void setCLOB(int parameterIndex, CLOB x) throws SQLException {
		inner.setCLOB(parameterIndex, x);
	}

	@Override
	public final void setDATE(int parameterIndex, DATE x) throws SQLException {
		inner.setDATE(parameterIndex, x);
	}

	@Override
	public final void setBLOB(int parameterIndex, BLOB x) throws SQLException {
		inner.setBLOB(parameterIndex, x);
	}

	@Override
	public final void setCHAR(int parameterIndex, CHAR x) throws SQLException {
		inner.setCHAR(parameterIndex, x);
	}

	/**
	 * setBfile and setBFILE are separate interface methods, and each forwards to its own
	 * counterpart on the inner statement.
	 */
	@Override
	public final void setBfile(int parameterIndex, BFILE x) throws SQLException {
		inner.setBfile(parameterIndex, x);
	}

	@Override
	public final void setBFILE(int parameterIndex, BFILE x) throws SQLException {
		inner.setBFILE(parameterIndex, x);
	}

	@Override
	public final void setARRAY(int parameterIndex, ARRAY x) throws SQLException {
		inner.setARRAY(parameterIndex, x);
	}

	/**
	 * The index, external type code and maximum length are passed through as given. No range check
	 * happens in the wrapper, so any validation is the driver's.
	 */
	@Override
	public final void defineParameterTypeBytes(int parameterIndex, int externalType, int maxLength)
			throws SQLException {
		inner.defineParameterTypeBytes(parameterIndex, externalType, maxLength);
	}

	@Override
	public final void defineParameterTypeChars(int parameterIndex, int externalType, int maxLength)
			throws SQLException {
		inner.defineParameterTypeChars(parameterIndex, externalType, maxLength);
	}

	@Override
	public final void defineParameterType(int parameterIndex, int externalType, int maxLength) throws SQLException {
		inner.defineParameterType(parameterIndex, externalType, maxLength);
	}

	/**
	 * The wrapper keeps no copy of the batch size, so this getter and setExecuteBatch always
	 * reflect the inner statement's own value.
	 */
	@Override
	public final int getExecuteBatch() {
		return inner.getExecuteBatch();
	}

	/**
	 * Sends pending batched rows through the driver with no TraceSQL.start or end around the call,
	 * so this execution is not traced here.
	 */
	@Override
	public final int sendBatch() throws SQLException {
		return inner.sendBatch();
	}

	@Override
	public final void setCursor(int parameterIndex, ResultSet x) throws SQLException {
		inner.setCursor(parameterIndex, x);
	}

	@Override
	public final void setCustomDatum(int parameterIndex, CustomDatum x) throws SQLException {
		inner.setCustomDatum(parameterIndex, x);
	}

	@Override
	public final void setORAData(int parameterIndex, ORAData x) throws SQLException {
		inner.setORAData(parameterIndex, x);
	}

	@Override
	public final void setExecuteBatch(int batch) throws SQLException {
		inner.setExecuteBatch(batch);
	}

	@Override
	public final void setFixedCHAR(int parameterIndex, String x) throws SQLException {
		inner.setFixedCHAR(parameterIndex, x);
	}

	@Override
	public final void setNUMBER(int parameterIndex, NUMBER x) throws SQLException {
		inner.setNUMBER(parameterIndex, x);
	}

	/**
	 * Both setBinaryFloat overloads, like both setBinaryDouble overloads, forward the Oracle type
	 * or the primitive unchanged and record nothing.
	 */
	@Override
	public final void setBinaryFloat(int parameterIndex, BINARY_FLOAT x) throws SQLException {
		inner.setBinaryFloat(parameterIndex, x);
	}

	@Override
	public final void setBinaryFloat(int parameterIndex, float x) throws SQLException {
		inner.setBinaryFloat(parameterIndex, x);
	}

	@Override
	public final void setBinaryDouble(int parameterIndex, BINARY_DOUBLE x) throws SQLException {
		inner.setBinaryDouble(parameterIndex, x);
	}

	@Override
	public final void setBinaryDouble(int parameterIndex, double x) throws SQLException {
		inner.setBinaryDouble(parameterIndex, x);
	}

	@Override
	public final void setOPAQUE(int parameterIndex, OPAQUE x) throws SQLException {
		inner.setOPAQUE(parameterIndex, x);
	}

	/**
	 * A generic Datum is forwarded as is. Its Oracle type is not inspected and it is not recorded.
	 */
	@Override
	public final void setOracleObject(int paramIndex, Datum obj) throws SQLException {
		inner.setOracleObject(paramIndex, obj);
	}

	@Override
	public final void setStructDescriptor(int parameterIndex, StructDescriptor x) throws SQLException {
		inner.setStructDescriptor(parameterIndex, x);
	}

	@Override
	public final void setRAW(int parameterIndex, RAW x) throws SQLException {
		inner.setRAW(parameterIndex, x);
	}

	@Override
	public final void setREF(int parameterIndex, REF x) throws SQLException {
		inner.setREF(parameterIndex, x);
	}

	@Override
	public final void setRefType(int parameterIndex, REF x) throws SQLException {
		inner.setRefType(parameterIndex, x);
	}

	@Override
	public final void setROWID(int parameterIndex, ROWID x) throws SQLException {
		inner.setROWID(parameterIndex, x);
	}

	@Override
	public final void setSTRUCT(int parameterIndex, STRUCT x) throws SQLException {
		inner.setSTRUCT(parameterIndex, x);
	}

	@Override
	public final void setTIMESTAMP(int parameterIndex, TIMESTAMP x) throws SQLException {
		inner.setTIMESTAMP(parameterIndex, x);
	}

	@Override
	public final void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ x) throws SQLException {
		inner.setTIMESTAMPTZ(parameterIndex, x);
	}

	@Override
	public final void setTIMESTAMPLTZ(int parameterIndex, TIMESTAMPLTZ x) throws SQLException {
		inner.setTIMESTAMPLTZ(parameterIndex, x);
	}

	@Override
	public final void setINTERVALYM(int parameterIndex, INTERVALYM x) throws SQLException {
		inner.setINTERVALYM(parameterIndex, x);
	}

	@Override
	public final void setINTERVALDS(int parameterIndex, INTERVALDS x) throws SQLException {
		inner.setINTERVALDS(parameterIndex, x);
	}

	/**
	 * The name-based setters from here on bind by parameter name and never call TraceSQL.set, so
	 * values bound by name do not appear in param.
	 */
	@Override
	public final void setNullAtName(String parameterName, int sqlType) throws SQLException {
		inner.setNullAtName(parameterName, sqlType);
	}

	@Override
	public final void setNullAtName(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.setNullAtName(parameterName, sqlType, typeName);
	}

	@Override
	public final void setBooleanAtName(String parameterName, boolean x) throws SQLException {
		inner.setBooleanAtName(parameterName, x);
	}

	@Override
	public final void setByteAtName(String parameterName, byte x) throws SQLException {
		inner.setByteAtName(parameterName, x);
	}

	@Override
	public final void setShortAtName(String parameterName, short x) throws SQLException {
		inner.setShortAtName(parameterName, x);
	}

	@Override
	public final void setIntAtName(String parameterName, int x) throws SQLException {
		inner.setIntAtName(parameterName, x);
	}

	@Override
	public final void setLongAtName(String parameterName, long x) throws SQLException {
		inner.setLongAtName(parameterName, x);
	}

	@Override
	public final void setFloatAtName(String parameterName, float x) throws SQLException {
		inner.setFloatAtName(parameterName, x);
	}

	@Override
	public final void setDoubleAtName(String parameterName, double x) throws SQLException {
		inner.setDoubleAtName(parameterName, x);
	}

	@Override
	public final void setBinaryFloatAtName(String parameterName, float x) throws SQLException {
		inner.setBinaryFloatAtName(parameterName, x);
	}

	@Override
	public final void setBinaryFloatAtName(String parameterName, BINARY_FLOAT x) throws SQLException {
		inner.setBinaryFloatAtName(parameterName, x);
	}

	@Override
	public final void setBinaryDoubleAtName(String parameterName, BINARY_DOUBLE x) throws SQLException {
		inner.setBinaryDoubleAtName(parameterName, x);
	}

	@Override
	public final void setBinaryDoubleAtName(String parameterName, double x) throws SQLException {
		inner.setBinaryDoubleAtName(parameterName, x);
	}

	@Override
	public final void setBigDecimalAtName(String parameterName, BigDecimal x) throws SQLException {
		inner.setBigDecimalAtName(parameterName, x);
	}

	@Override
	public final void setStringAtName(String parameterName, String x) throws SQLException {
		inner.setStringAtName(parameterName, x);
	}

	/**
	 * Although it binds by index, this setter forwards without tracing, unlike setClob and
	 * setString.
	 */
	@Override
	public final void setStringForClob(int parameterIndex, String x) throws SQLException {
		inner.setStringForClob(parameterIndex, x);
	}

	@Override
	public final void setStringForClobAtName(String parameterName, String x) throws SQLException {
		inner.setStringForClobAtName(parameterName, x);
	}

	@Override
	public final void setFixedCHARAtName(String parameterName, String x) throws SQLException {
		inner.setFixedCHARAtName(parameterName, x);
	}

	@Override
	public final void setCursorAtName(String parameterName, ResultSet x) throws SQLException {
		inner.setCursorAtName(parameterName, x);
	}

	@Override
	public final void setROWIDAtName(String parameterName, ROWID x) throws SQLException {
		inner.setROWIDAtName(parameterName, x);
	}

	@Override
	public final void setArrayAtName(String parameterName, Array x) throws SQLException {
		inner.setArrayAtName(parameterName, x);
	}

	@Override
	public final void setARRAYAtName(String parameterName, ARRAY x) throws SQLException {
		inner.setARRAYAtName(parameterName, x);
	}

	@Override
	public final void setOPAQUEAtName(String parameterName, OPAQUE x) throws SQLException {
		inner.setOPAQUEAtName(parameterName, x);
	}

	@Override
	public final void setStructDescriptorAtName(String parameterName, StructDescriptor x) throws SQLException {
		inner.setStructDescriptorAtName(parameterName, x);
	}

	@Override
	public final void setSTRUCTAtName(String parameterName, STRUCT x) throws SQLException {
		inner.setSTRUCTAtName(parameterName, x);
	}

	@Override
	public final void setRAWAtName(String parameterName, RAW x) throws SQLException {
		inner.setRAWAtName(parameterName, x);
	}

	@Override
	public final void setCHARAtName(String parameterName, CHAR x) throws SQLException {
		inner.setCHARAtName(parameterName, x);
	}

	@Override
	public final void setDATEAtName(String parameterName, DATE x) throws SQLException {
		inner.setDATEAtName(parameterName, x);
	}

	@Override
	public final void setNUMBERAtName(String parameterName, NUMBER x) throws SQLException {
		inner.setNUMBERAtName(parameterName, x);
	}

	@Override
	public final void setBLOBAtName(String parameterName, BLOB x) throws SQLException {
		inner.setBLOBAtName(parameterName, x);
	}

	/**
	 * The three setBlobAtName overloads mirror setBlob by name, forwarding the stream, the stream
	 * with its length, or the Blob unchanged.
	 */
	@Override
	public final void setBlobAtName(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBlobAtName(parameterName, x, length);
	}

	@Override
	public final void setBlobAtName(String parameterName, InputStream inputStream) throws SQLException {
		inner.setBlobAtName(parameterName, inputStream);
	}

	@Override
	public final void setBlobAtName(String parameterName, Blob x) throws SQLException {
		inner.setBlobAtName(parameterName, x);
	}

	@Override
	public final void setCLOBAtName(String parameterName, CLOB x) throws SQLException {
		inner.setCLOBAtName(parameterName, x);
	}

	@Override
	public final void setClobAtName(String parameterName, Reader reader, long length) throws SQLException {
		inner.setClobAtName(parameterName, reader, length);
	}

	@Override
	public final void setClobAtName(String parameterName, Reader reader) throws SQLException {
		inner.setClobAtName(parameterName, reader);
	}

	@Override
	public final void setClobAtName(String parameterName, Clob x) throws SQLException {
		inner.setClobAtName(parameterName, x);
	}

	@Override
	public final void setBFILEAtName(String parameterName, BFILE x) throws SQLException {
		inner.setBFILEAtName(parameterName, x);
	}

	@Override
	public final void setBfileAtName(String parameterName, BFILE x) throws SQLException {
		inner.setBfileAtName(parameterName, x);
	}

	@Override
	public final void setBytesAtName(String parameterName, byte[] x) throws SQLException {
		inner.setBytesAtName(parameterName, x);
	}

	/**
	 * Unlike setBytes, this index-based bind records nothing in param.
	 */
	@Override
	public final void setBytesForBlob(int parameterIndex, byte[] x) throws SQLException {
		inner.setBytesForBlob(parameterIndex, x);
	}

	@Override
	public final void setBytesForBlobAtName(String parameterName, byte[] x) throws SQLException {
		inner.setBytesForBlobAtName(parameterName, x);
	}

	@Override
	public final void setDateAtName(String parameterName, java.sql.Date x, Calendar cal) throws SQLException {
		inner.setDateAtName(parameterName, x, cal);
	}

	@Override
	public final void setDateAtName(String parameterName, java.sql.Date x) throws SQLException {
		inner.setDateAtName(parameterName, x);
	}

	@Override
	public final void setTimeAtName(String parameterName, java.sql.Time x, Calendar cal) throws SQLException {
		inner.setTimeAtName(parameterName, x, cal);
	}

	@Override
	public final void setTimeAtName(String parameterName, java.sql.Time x) throws SQLException {
		inner.setTimeAtName(parameterName, x);
	}

	@Override
	public final void setTimestampAtName(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestampAtName(parameterName, x, cal);
	}

	@Override
	public final void setTimestampAtName(String parameterName, java.sql.Timestamp x) throws SQLException {
		inner.setTimestampAtName(parameterName, x);
	}

	@Override
	public final void setINTERVALYMAtName(String parameterName, INTERVALYM x) throws SQLException {
		inner.setINTERVALYMAtName(parameterName, x);
	}

	@Override
	public final void setINTERVALDSAtName(String parameterName, INTERVALDS x) throws SQLException {
		inner.setINTERVALDSAtName(parameterName, x);
	}

	@Override
	public final void setTIMESTAMPAtName(String parameterName, TIMESTAMP x) throws SQLException {
		inner.setTIMESTAMPAtName(parameterName, x);
	}

	@Override
	public final void setTIMESTAMPTZAtName(String parameterName, TIMESTAMPTZ x) throws SQLException {
		inner.setTIMESTAMPTZAtName(parameterName, x);
	}

	@Override
	public final void setTIMESTAMPLTZAtName(String parameterName, TIMESTAMPLTZ x) throws SQLException {
		inner.setTIMESTAMPLTZAtName(parameterName, x);
	}

	@Override
	public final void setAsciiStreamAtName(String parameterName, InputStream x, long length) throws SQLException {
		inner.setAsciiStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setAsciiStreamAtName(String parameterName, InputStream x) throws SQLException {
		inner.setAsciiStreamAtName(parameterName, x);
	}

	@Override
	public final void setAsciiStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		inner.setAsciiStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setBinaryStreamAtName(String parameterName, InputStream x) throws SQLException {
		inner.setBinaryStreamAtName(parameterName, x);
	}

	@Override
	public final void setBinaryStreamAtName(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBinaryStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setBinaryStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		inner.setBinaryStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setCharacterStreamAtName(String parameterName, Reader reader) throws SQLException {
		inner.setCharacterStreamAtName(parameterName, reader);
	}

	@Override
	public final void setCharacterStreamAtName(String parameterName, Reader reader, long length) throws SQLException {
		inner.setCharacterStreamAtName(parameterName, reader, length);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void setUnicodeStreamAtName(String parameterName, InputStream x, int length) throws SQLException {
		inner.setUnicodeStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setCustomDatumAtName(String parameterName, CustomDatum x) throws SQLException {
		inner.setCustomDatumAtName(parameterName, x);
	}

	@Override
	public final void setORADataAtName(String parameterName, ORAData x) throws SQLException {
		inner.setORADataAtName(parameterName, x);
	}

	/**
	 * Forwards Object values by name. Unlike setObject by index, no value reaches the trace,
	 * whatever the target type or scale.
	 */
	@Override
	public final void setObjectAtName(String parameterName, Object x) throws SQLException {
		inner.setObjectAtName(parameterName, x);
	}

	@Override
	public final void setObjectAtName(String parameterName, Object x, int targetSqlType) throws SQLException {
		inner.setObjectAtName(parameterName, x, targetSqlType);
	}

	@Override
	public final void setObjectAtName(String parameterName, Object x, int targetSqlType, int scale)
			throws SQLException {
		inner.setObjectAtName(parameterName, x, targetSqlType, scale);
	}

	@Override
	public final void setRefTypeAtName(String parameterName, REF x) throws SQLException {
		inner.setRefTypeAtName(parameterName, x);
	}

	@Override
	public final void setRefAtName(String parameterName, Ref x) throws SQLException {
		inner.setRefAtName(parameterName, x);
	}

	@Override
	public final void setREFAtName(String parameterName, REF x) throws SQLException {
		inner.setREFAtName(parameterName, x);
	}

	@Override
	public final void setOracleObjectAtName(String parameterName, Datum x) throws SQLException {
		inner.setOracleObjectAtName(parameterName, x);
	}

	@Override
	public final void setURLAtName(String parameterName, URL x) throws SQLException {
		inner.setURLAtName(parameterName, x);
	}

	/**
	 * Declares no SQLException, and the flag is set on the inner statement only.
	 */
	@Override
	public final void setCheckBindTypes(boolean check) {
		inner.setCheckBindTypes(check);
	}

	/**
	 * All six arguments reach the driver in the same order. The element array is bound as one
	 * parameter and is not recorded.
	 */
	@Override
	public final void setPlsqlIndexTable(int paramIndex, Object elemArray, int elemMaxLen, int arrayMaxLen,
			int elemSqlType, int elemByteLen) throws SQLException {
		inner.setPlsqlIndexTable(paramIndex, elemArray, elemMaxLen, arrayMaxLen, elemSqlType, elemByteLen);
	}

	/**
	 * Sets the form of use for paramIndex on the inner statement. Like setDisableStmtCaching
	 * below, it declares no checked exception.
	 */
	@Override
	public final void setFormOfUse(int paramIndex, short formOfUse) {
		inner.setFormOfUse(paramIndex, formOfUse);
	}

	@Override
	public final void setDisableStmtCaching(boolean disable) {
		inner.setDisableStmtCaching(disable);
	}

	/**
	 * Returns the driver's Oracle parameter metadata directly, without a wrapper.
	 */
	@Override
	public final OracleParameterMetaData OracleGetParameterMetaData() throws SQLException {
		return inner.OracleGetParameterMetaData();
	}

	/**
	 * The three registerReturnParameter overloads register on the inner statement, and
	 * getReturnResultSet reads from it. The returned rows therefore come back unwrapped, whatever
	 * the wrapper_rs_enabled flag consulted by executeQuery says.
	 */
	@Override
	public final void registerReturnParameter(int paramIndex, int externalType, String sqlName) throws SQLException {
		inner.registerReturnParameter(paramIndex, externalType, sqlName);
	}

	@Override
	public final void registerReturnParameter(int paramIndex, int externalType, int arrayMaxLen) throws SQLException {
		inner.registerReturnParameter(paramIndex, externalType, arrayMaxLen);
	}

	@Override
	public final void registerReturnParameter(int paramIndex, int externalType) throws SQLException {
		inner.registerReturnParameter(paramIndex, externalType);
	}

	@Override
	public final ResultSet getReturnResultSet() throws SQLException {
		return inner.getReturnResultSet();
	}

	@Override
	public final void setNCharacterStreamAtName(String parameterName, Reader x) throws SQLException {
		inner.setNCharacterStreamAtName(parameterName, x);
	}

	@Override
	public final void setNCharacterStreamAtName(String parameterName, Reader x, long length) throws SQLException {
		inner.setNCharacterStreamAtName(parameterName, x, length);
	}

	@Override
	public final void setNClobAtName(String parameterName, Reader x) throws SQLException {
		inner.setNClobAtName(parameterName, x);
	}

	@Override
	public final void setNClobAtName(String parameterName, Reader x, long length) throws SQLException {
		inner.setNClobAtName(parameterName, x, length);
	}

	@Override
	public final void setNClobAtName(String parameterName, NClob x) throws SQLException {
		inner.setNClobAtName(parameterName, x);
	}

	@Override
	public final void setNStringAtName(String parameterName, String x) throws SQLException {
		inner.setNStringAtName(parameterName, x);
	}

	@Override
	public final void setRowIdAtName(String parameterName, RowId x) throws SQLException {
		inner.setRowIdAtName(parameterName, x);
	}

	@Override
	public final void setSQLXMLAtName(String parameterName, SQLXML x) throws SQLException {
		inner.setSQLXMLAtName(parameterName, x);
	}

	/**
	 * The SQLType overloads of setObject forward without tracing, unlike the int-typed ones above,
	 * so a value bound this way is absent from param.
	 */
	@Override
	public final void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength)
			throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public final void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * Runs straight on the inner statement with no TraceSQL.start, executeUpdate or end call
	 * around it. A failure therefore propagates directly from the driver, and the count is
	 * returned exactly as the driver gives it.
	 */
	@Override
	public final long executeLargeUpdate() throws SQLException {
		return inner.executeLargeUpdate();
	}

}
