/*
 * Adds the CallableStatement surface to the traced prepared statement. execute, executeQuery,
 * executeUpdate, executeBatch, executeLargeUpdate and the indexed setters are inherited, so they
 * still go through TraceSQL with the SQL text given to the constructor. Every method declared here
 * calls the driver's statement directly and leaves param untouched, so OUT registration, OUT reads
 * and values bound by parameter name never appear among the reported values. The one driver object
 * is held twice: once by the superclass as a PreparedStatement and once here as a
 * CallableStatement. TrCallableStatement reuses the class with a null SQL text and tracing
 * switched off.
 */
package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Callable statement of a DetectConnection or DetectSimpleConnection, traced as WrPreparedStatement;
 * the calls of CallableStatement are passed on to the driver's statement.
 */
public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {

	/**
	 * Same driver object the superclass keeps as a PreparedStatement, typed here so the by-name
	 * setters, registerOutParameter and the OUT getters need no cast. It is assigned only after
	 * super(...) returns, so it is still null while the superclass constructors run.
	 */
	private CallableStatement inner;

	/**
	 * inner goes up as the PreparedStatement used by the inherited executions and indexed setters,
	 * so both fields point at one driver object. sql is stored in param and may be null, as
	 * TrCallableStatement passes.
	 */
	public WrCallableStatement(Connection conn, CallableStatement inner, String sql) {
		super(conn, inner, sql);
		this.inner = inner;
	}

	/**
	 * JDBC needs each OUT parameter registered before the statement runs. The inherited execute
	 * reaches the same driver object, so that order is kept by the caller alone. Nothing about the
	 * registration is put into param.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * The scale applies to NUMERIC and DECIMAL OUT parameters and is handled only by the driver.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Reports on the last OUT value read. This holds here because every getter in this class reads
	 * from the same inner statement, with nothing cached in between. A getter that answered from a
	 * stored value instead would leave wasNull describing an older read.
	 */
	public boolean wasNull() throws SQLException {
		return inner.wasNull();
	}

	/**
	 * OUT values come back exactly as the driver returns them, neither recorded nor wrapped, so
	 * the trace of an execute holds only input values.
	 */
	public String getString(int parameterIndex) throws SQLException {
		return inner.getString(parameterIndex);
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		return inner.getBoolean(parameterIndex);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return inner.getByte(parameterIndex);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return inner.getShort(parameterIndex);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return inner.getInt(parameterIndex);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return inner.getLong(parameterIndex);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return inner.getFloat(parameterIndex);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return inner.getDouble(parameterIndex);
	}

	/**
	 * This overload takes a scale for the returned value and passes it through unchanged.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return inner.getBigDecimal(parameterIndex, scale);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return inner.getBytes(parameterIndex);
	}

	public java.sql.Date getDate(int parameterIndex) throws SQLException {
		return inner.getDate(parameterIndex);
	}

	public java.sql.Time getTime(int parameterIndex) throws SQLException {
		return inner.getTime(parameterIndex);
	}

	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return inner.getTimestamp(parameterIndex);
	}

	/**
	 * Returns whatever object the driver maps the OUT value to, without wrapping it.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		return inner.getObject(parameterIndex);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return inner.getBigDecimal(parameterIndex);
	}

	/**
	 * The type map is applied by the driver alone.
	 */
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterIndex, map);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return inner.getRef(parameterIndex);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return inner.getBlob(parameterIndex);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return inner.getClob(parameterIndex);
	}

	public Array getArray(int parameterIndex) throws SQLException {
		return inner.getArray(parameterIndex);
	}

	/**
	 * The Calendar instance is handed to the driver as received. The driver uses it to build the
	 * value in that calendar's time zone.
	 */
	public java.sql.Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getDate(parameterIndex, cal);
	}

	public java.sql.Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTime(parameterIndex, cal);
	}

	public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterIndex, cal);
	}

	/**
	 * typeName names a user-defined or REF type for the driver. As with the other registrations,
	 * it is not echoed into param.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	/**
	 * Parameters addressed by name start here. None of these calls catches anything, so whatever
	 * the driver throws, for example when it does not support named parameters, reaches the caller
	 * unchanged.
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}

	public java.net.URL getURL(int parameterIndex) throws SQLException {
		return inner.getURL(parameterIndex);
	}

	/**
	 * WrPreparedStatement.setURL also passes its value to TraceSQL.set when traced. Binding by
	 * name reaches only the driver, so this value is absent from the parameters reported with the
	 * next execute.
	 */
	public void setURL(String parameterName, URL val) throws SQLException {
		inner.setURL(parameterName, val);
	}

	/**
	 * A NULL bound by name leaves param unchanged, since param only holds values keyed by index.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		inner.setNull(parameterName, sqlType);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		inner.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		inner.setByte(parameterName, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		inner.setShort(parameterName, x);
	}

	/**
	 * Example: on a traced statement, setInt(1, 5) followed by setInt("id", 7) before execute
	 * gives reported values with 5 at index 1 and nothing for "id".
	 */
	public void setInt(String parameterName, int x) throws SQLException {
		inner.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		inner.setLong(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		inner.setFloat(parameterName, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		inner.setDouble(parameterName, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		inner.setString(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		inner.setBytes(parameterName, x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		inner.setDate(parameterName, x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		inner.setTime(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		inner.setTimestamp(parameterName, x);
	}

	/**
	 * This int-length form, and the long and unsized forms further down, hand the stream to the
	 * driver without reading or marking it here.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	/**
	 * targetSqlType and scale only steer the driver's conversion of x and are not kept here.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		inner.setObject(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		inner.setCharacterStream(parameterName, reader, length);
	}

	/**
	 * The Calendar forms pass cal along with the value unchanged.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterName, x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterName, x, cal);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * By-name reads mirror the indexed ones above and feed the same wasNull state in the driver.
	 */
	public String getString(String parameterName) throws SQLException {
		return inner.getString(parameterName);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return inner.getBoolean(parameterName);
	}

	public byte getByte(String parameterName) throws SQLException {
		return inner.getByte(parameterName);
	}

	public short getShort(String parameterName) throws SQLException {
		return inner.getShort(parameterName);
	}

	public int getInt(String parameterName) throws SQLException {
		return inner.getInt(parameterName);
	}

	public long getLong(String parameterName) throws SQLException {
		return inner.getLong(parameterName);
	}

	public float getFloat(String parameterName) throws SQLException {
		return inner.getFloat(parameterName);
	}

	public double getDouble(String parameterName) throws SQLException {
		return inner.getDouble(parameterName);
	}

	/**
	 * The array returned is the one the driver returned; it is not copied here.
	 */
	public byte[] getBytes(String parameterName) throws SQLException {
		return inner.getBytes(parameterName);
	}

	public java.sql.Date getDate(String parameterName) throws SQLException {
		return inner.getDate(parameterName);
	}

	public java.sql.Time getTime(String parameterName) throws SQLException {
		return inner.getTime(parameterName);
	}

	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException {
		return inner.getTimestamp(parameterName);
	}

	public Object getObject(String parameterName) throws SQLException {
		return inner.getObject(parameterName);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return inner.getBigDecimal(parameterName);
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterName, map);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return inner.getRef(parameterName);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return inner.getBlob(parameterName);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return inner.getClob(parameterName);
	}

	public Array getArray(String parameterName) throws SQLException {
		return inner.getArray(parameterName);
	}

	public java.sql.Date getDate(String parameterName, Calendar cal) throws SQLException {
		return inner.getDate(parameterName, cal);
	}

	public java.sql.Time getTime(String parameterName, Calendar cal) throws SQLException {
		return inner.getTime(parameterName, cal);
	}

	public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterName, cal);
	}

	public java.net.URL getURL(String parameterName) throws SQLException {
		return inner.getURL(parameterName);
	}

	/**
	 * The RowId, NClob, SQLXML and national-string members belong to JDBC 4.0. A driver built
	 * against an older interface fails with AbstractMethodError, which is not caught here.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		return inner.getRowId(parameterIndex);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return inner.getRowId(parameterName);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		inner.setRowId(parameterName, x);
	}

	public void setNString(String parameterName, String value) throws SQLException {
		inner.setNString(parameterName, value);
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		inner.setNCharacterStream(parameterName, value, length);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		inner.setNClob(parameterName, value);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		inner.setClob(parameterName, reader, length);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		inner.setBlob(parameterName, inputStream, length);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		inner.setNClob(parameterName, reader, length);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return inner.getNClob(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return inner.getNClob(parameterName);
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		inner.setSQLXML(parameterName, xmlObject);
	}

	/**
	 * The SQLXML object comes straight from the driver; this class keeps no reference to it.
	 */
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return inner.getSQLXML(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return inner.getSQLXML(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return inner.getNString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return inner.getNString(parameterName);
	}

	/**
	 * The Reader is the driver's own; it is neither buffered nor closed here.
	 */
	public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return inner.getNCharacterStream(parameterIndex);
	}

	public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
		return inner.getNCharacterStream(parameterName);
	}

	public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
		return inner.getCharacterStream(parameterIndex);
	}

	public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
		return inner.getCharacterStream(parameterName);
	}

	/**
	 * Blob and Clob objects bound by name are handed to the driver as given.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException {
		inner.setBlob(parameterName, x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		inner.setClob(parameterName, x);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		inner.setCharacterStream(parameterName, reader, length);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		inner.setCharacterStream(parameterName, reader);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		inner.setNCharacterStream(parameterName, value);
	}

	/**
	 * The unsized stream and reader forms leave the driver to find the length itself.
	 */
	public void setClob(String parameterName, Reader reader) throws SQLException {
		inner.setClob(parameterName, reader);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		inner.setBlob(parameterName, inputStream);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		inner.setNClob(parameterName, reader);
	}

	/**
	 * Asks the driver to convert the OUT value to type; a conversion the driver cannot make throws
	 * from the driver.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return inner.getObject(parameterIndex, type);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return inner.getObject(parameterName, type);
	}

	/**
	 * The SQLType overloads are JDBC 4.2 interface defaults that throw
	 * SQLFeatureNotSupportedException. Overriding them forwards to the driver, so a driver that
	 * supports SQLType keeps working through this wrapper.
	 */
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * Same reason as the SQLType setters: without this override the interface default would throw
	 * even when the driver supports SQLType.
	 */
	public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	/**
	 * typeName plays the same role here as in the int-typed registration.
	 */
	public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}
}
