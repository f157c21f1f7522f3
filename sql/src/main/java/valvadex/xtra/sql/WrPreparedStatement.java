/*
 * Brackets each execution of a driver's PreparedStatement with TraceSQL. start builds a handle
 * from the statement and param, the driver call runs, and its result goes with that handle to the
 * matching TraceSQL method, whose return value becomes the caller's. If the call fails, the
 * exception goes to TraceSQL.end with the same handle and is rethrown. Setters call the driver
 * first; for scalar, string, byte-array, date, URL and int-typed Object values they then copy the
 * value into param. When traced is false, start returns null without calling TraceSQL and no value
 * is copied.
 */
package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.sql.TraceSQL;

/**
 * Prepared statement of a DetectConnection or DetectSimpleConnection: records the values bound by
 * index in param and reports each execute, with the SQL text and those values, to TraceSQL. Every
 * call is passed on to the driver's statement.
 */
public class WrPreparedStatement extends WrStatement implements PreparedStatement {

	/**
	 * Holds the SQL text and the values bound by index, and lasts as long as the statement across
	 * executions. Package visibility lets WrCallableStatement and the other classes of this
	 * package reach it. In this class only clearParameters asks TraceSQL to clear it.
	 */
	final SqlParameter param = new SqlParameter();
	/**
	 * The same driver object WrStatement receives, kept typed as PreparedStatement so the
	 * parameterless executions and the setters need no cast.
	 */
	private PreparedStatement inner;

	public WrPreparedStatement(Connection conn, PreparedStatement inner, String sql) {
		super(conn, inner);
		this.inner = inner;
		// sql may be null, as the Tr subclasses pass.
		param.setSql(sql);
	}

	/**
	 * Returns the handle shared by one execution's TraceSQL calls, or null when traced is false.
	 * The Tr subclasses set traced to false right after this constructor, so for them
	 * TraceSQL.start is never reached.
	 */
	Object start() {
		return traced ? TraceSQL.start(inner, param) : null;
	}

	public int[] executeBatch() throws SQLException {
		// The handle is built before the driver call starts.
		Object stat = start();
		try {
			// The array the caller receives is the one TraceSQL.executeBatch returns. addBatch
			// leaves param alone, so param is not split per batch row: it holds whatever the
			// setters last left in it.
			return TraceSQL.executeBatch(inner.executeBatch(), stat);
		} catch (Throwable t) {
			// Catching Throwable sends RuntimeExceptions and Errors to TraceSQL.end as well.
			// Rethrowing t still compiles under throws SQLException, because the try block can
			// only throw SQLException or unchecked types. The caller therefore gets the original
			// exception.
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		Object stat = start();
		try {
			// The cast needs TraceSQL.executeQuery to return a ResultSet, and that object is what
			// the application reads rows from.
			return (ResultSet) TraceSQL.executeQuery(inner.executeQuery(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public int executeUpdate() throws SQLException {
		Object stat = start();
		try {
			// Example: an UPDATE touching 3 rows yields 3 from the driver, and the caller gets
			// whatever TraceSQL.executeUpdate returns for (3, stat).
			return TraceSQL.executeUpdate(inner.executeUpdate(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The driver is called first. If it rejects the index, for example 0 or one past the last
		// marker, it throws before TraceSQL.set, so param never records a value the driver
		// refused.
		inner.setNull(parameterIndex, sqlType);
		// null is recorded whatever sqlType says, so a NULL integer and a NULL string look alike
		// in the trace.
		if (traced)
			TraceSQL.set(param, parameterIndex, null);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		inner.setBoolean(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		inner.setByte(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		inner.setShort(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		inner.setInt(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		inner.setLong(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		inner.setFloat(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		inner.setDouble(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		inner.setString(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		inner.setBytes(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		inner.setDate(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		inner.setTime(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		inner.setTimestamp(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Stream, reader, LOB, Ref, Array, RowId, NString and SQLXML values go only to the driver. For
	 * such positions param keeps whatever it already held at that index.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	public void clearParameters() throws SQLException {
		inner.clearParameters();
		// The driver is cleared first, so if it throws, TraceSQL.clear is skipped and param keeps
		// its values.
		if (traced)
			TraceSQL.clear(inner, param);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		inner.setObject(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public boolean execute() throws SQLException {
		Object stat = start();
		try {
			// The boolean, which tells whether the first result is a result set, passes through
			// TraceSQL.execute like the other results.
			return TraceSQL.execute(inner.execute(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}

	public void addBatch() throws SQLException {
		// Neither traced nor recorded; see executeBatch for what this means for param.
		inner.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		inner.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		inner.setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		inner.setClob(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		inner.setArray(parameterIndex, x);
	}

	/**
	 * Metadata calls are not executions and get no TraceSQL bracket.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	/**
	 * Only x is recorded; the Calendar goes to the driver alone.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterIndex, x, cal);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterIndex, x, cal);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterIndex, x, cal);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterIndex, sqlType, typeName);
		if (traced)
			TraceSQL.set(param, parameterIndex, null);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		inner.setURL(parameterIndex, x);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return inner.getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		inner.setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		inner.setNString(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		inner.setNClob(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setClob(parameterIndex, reader, length);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		inner.setBlob(parameterIndex, inputStream, length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setNClob(parameterIndex, reader, length);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		inner.setSQLXML(parameterIndex, xmlObject);
	}

	/**
	 * scaleOrLength is not recorded, only x.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		if (traced)
			TraceSQL.set(param, parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setClob(parameterIndex, reader);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		inner.setBlob(parameterIndex, inputStream);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setNClob(parameterIndex, reader);
	}

	/**
	 * Unlike the int-typed setObject forms, the SQLType forms leave param unchanged.
	 */
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType);
	}

	public long executeLargeUpdate() throws SQLException {
		Object stat = start();
		try {
			// The long-count form of executeUpdate, bracketed the same way, for update counts
			// beyond Integer.MAX_VALUE.
			return TraceSQL.executeLargeUpdate(inner.executeLargeUpdate(), stat);
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw t;
		}
	}
}
