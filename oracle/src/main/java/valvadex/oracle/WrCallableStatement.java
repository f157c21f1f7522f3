/*
 * Wraps an Oracle callable statement so it can be used wherever an OracleCallableStatement is
 * expected, while the parent WrPreparedStatement holds the connection wrapper, the same driver
 * statement and the SQL text. Each method declared here passes its arguments unchanged to the
 * wrapped driver statement and returns whatever that statement returns, with no conversion,
 * caching or added checks. Null handling, parameter index ranges and exceptions are therefore
 * those of the driver. The usual JDBC order still applies through the wrapper: register OUT
 * parameters and bind inputs, execute through inherited methods, then read OUT values and call
 * wasNull right after a getter. Every member is final, so subclasses cannot reroute any of this
 * delegation.
 */
package valvadex.oracle;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDataFactory;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class WrCallableStatement extends WrPreparedStatement implements OracleCallableStatement {

	/**
	 * Holds the same object that the constructor also hands to the superclass, typed here as a
	 * callable statement. That lets the named-parameter, OUT-parameter and Oracle-specific calls
	 * below reach it without a cast. It is assigned once, in the constructor, and never reassigned
	 * in this class.
	 */
	private OracleCallableStatement inner;

	/**
	 * Both super and this field receive inner, so state changed through inherited methods and
	 * through the methods below lands on one driver statement. This constructor does not check
	 * inner for null.
	 */
	public WrCallableStatement(WrConnection conn, OracleCallableStatement inner, String sql) {
		super(conn, inner, sql);
		this.inner = inner;
	}

	/**
	 * Reads OUT parameter paramInt, a 1-based index as in JDBC. The factory is passed through
	 * unchanged, so the driver decides what object to build from the value.
	 */
	final public Object getObject(int paramInt, OracleDataFactory paramOracleDataFactory) throws SQLException {
		return inner.getObject(paramInt, paramOracleDataFactory);
	}

	/**
	 * First of the named-parameter setters: the String is a parameter name rather than a position.
	 * Name lookup, type conversion and the error for an unknown name all happen inside the wrapped
	 * statement.
	 */
	final public void setBoolean(String paramString, boolean paramBoolean) throws SQLException {
		inner.setBoolean(paramString, paramBoolean);
	}

	final public void setByte(String paramString, byte paramByte) throws SQLException {
		inner.setByte(paramString, paramByte);
	}

	final public void setShort(String paramString, short paramShort) throws SQLException {
		inner.setShort(paramString, paramShort);
	}

	final public void setInt(String paramString, int paramInt) throws SQLException {
		inner.setInt(paramString, paramInt);
	}

	final public void setLong(String paramString, long paramLong) throws SQLException {
		inner.setLong(paramString, paramLong);
	}

	final public void setFloat(String paramString, float paramFloat) throws SQLException {
		inner.setFloat(paramString, paramFloat);
	}

	final public void setDouble(String paramString, double paramDouble) throws SQLException {
		inner.setDouble(paramString, paramDouble);
	}

	/**
	 * Without a Calendar the driver applies its default time zone. The overload below passes a
	 * Calendar through so the driver can interpret the value in that calendar's zone, as JDBC
	 * defines.
	 */
	final public void setTimestamp(String paramString, Timestamp paramTimestamp) throws SQLException {
		inner.setTimestamp(paramString, paramTimestamp);
	}

	final public void setTimestamp(String paramString, Timestamp paramTimestamp, Calendar paramCalendar)
			throws SQLException {
		inner.setTimestamp(paramString, paramTimestamp, paramCalendar);
	}

	/**
	 * These setters take Oracle's own oracle.sql datum types instead of java.sql types. The
	 * wrapper passes them on without converting between the two families.
	 */
	final public void setDATE(String paramString, DATE paramDate) throws SQLException {
		inner.setDATE(paramString, paramDate);
	}

	final public void setCHAR(String paramString, CHAR paramCHAR) throws SQLException {
		inner.setCHAR(paramString, paramCHAR);
	}

	final public void setROWID(String paramString, ROWID paramROWID) throws SQLException {
		inner.setROWID(paramString, paramROWID);
	}

	/**
	 * Getters keyed by a 1-based OUT parameter index return the driver's oracle.sql objects. JDBC
	 * requires that the parameter be registered with registerOutParameter and the statement
	 * executed before such a read.
	 */
	final public REF getREF(int paramInt) throws SQLException {
		return inner.getREF(paramInt);
	}

	final public void setRAW(String paramString, RAW paramRAW) throws SQLException {
		inner.setRAW(paramString, paramRAW);
	}

	/**
	 * The three-argument form also carries a type name, which JDBC uses for user-defined and REF
	 * types. The two-argument form below carries only the java.sql.Types code.
	 */
	final public void setNull(String paramString1, int paramInt, String paramString2) throws SQLException {
		inner.setNull(paramString1, paramInt, paramString2);
	}

	final public void setNull(String paramString, int paramInt) throws SQLException {
		inner.setNull(paramString, paramInt);
	}

	/**
	 * Like the other Oracle-typed getters, this returns the driver's object directly, with no copy
	 * or conversion made in this class.
	 */
	final public DATE getDATE(int paramInt) throws SQLException {
		return inner.getDATE(paramInt);
	}

	final public ROWID getROWID(int paramInt) throws SQLException {
		return inner.getROWID(paramInt);
	}

	final public CLOB getCLOB(int paramInt) throws SQLException {
		return inner.getCLOB(paramInt);
	}

	final public CHAR getCHAR(int paramInt) throws SQLException {
		return inner.getCHAR(paramInt);
	}

	final public RAW getRAW(int paramInt) throws SQLException {
		return inner.getRAW(paramInt);
	}

	final public BLOB getBLOB(int paramInt) throws SQLException {
		return inner.getBLOB(paramInt);
	}

	/**
	 * getBFILE and getBfile are two spellings declared by the interface. Each one forwards to the
	 * method of the same spelling on the wrapped statement, so they share no code here.
	 */
	final public BFILE getBFILE(int paramInt) throws SQLException {
		return inner.getBFILE(paramInt);
	}

	final public BFILE getBfile(int paramInt) throws SQLException {
		return inner.getBfile(paramInt);
	}

	final public ARRAY getARRAY(int paramInt) throws SQLException {
		return inner.getARRAY(paramInt);
	}

	final public InputStream getAsciiStream(int paramInt) throws SQLException {
		return inner.getAsciiStream(paramInt);
	}

	final public InputStream getBinaryStream(int paramInt) throws SQLException {
		return inner.getBinaryStream(paramInt);
	}

	final public InputStream getBinaryStream(String paramString) throws SQLException {
		return inner.getBinaryStream(paramString);
	}

	final public Reader getCharacterStream(int paramInt) throws SQLException {
		return inner.getCharacterStream(paramInt);
	}

	/**
	 * The ResultSet for a cursor OUT parameter comes straight from the wrapped statement and is
	 * not wrapped by this class. Calls on it therefore reach the driver directly.
	 */
	final public ResultSet getCursor(int paramInt) throws SQLException {
		return inner.getCursor(paramInt);
	}

	/**
	 * The CustomDatum and ORAData variants both hand their factory through unchanged, so
	 * construction of the result object happens inside the driver.
	 */
	final public Object getCustomDatum(int paramInt, CustomDatumFactory paramCustomDatumFactory) throws SQLException {
		return inner.getCustomDatum(paramInt, paramCustomDatumFactory);
	}

	final public Object getORAData(int paramInt, ORADataFactory paramORADataFactory) throws SQLException {
		return inner.getORAData(paramInt, paramORADataFactory);
	}

	final public Object getAnyDataEmbeddedObject(int paramInt) throws SQLException {
		return inner.getAnyDataEmbeddedObject(paramInt);
	}

	final public NUMBER getNUMBER(int paramInt) throws SQLException {
		return inner.getNUMBER(paramInt);
	}

	final public OPAQUE getOPAQUE(int paramInt) throws SQLException {
		return inner.getOPAQUE(paramInt);
	}

	/**
	 * Returns the OUT value as the driver's generic Datum, whatever its concrete subtype. Callers
	 * needing a specific type can use the typed getters around it instead.
	 */
	final public Datum getOracleObject(int paramInt) throws SQLException {
		return inner.getOracleObject(paramInt);
	}

	final public STRUCT getSTRUCT(int paramInt) throws SQLException {
		return inner.getSTRUCT(paramInt);
	}

	/**
	 * The interval and timestamp getters return oracle.sql types rather than java.sql ones. A
	 * TIMESTAMPTZ, for example, keeps its time zone part, which a java.sql.Timestamp would not
	 * carry.
	 */
	final public INTERVALYM getINTERVALYM(int paramInt) throws SQLException {
		return inner.getINTERVALYM(paramInt);
	}

	final public INTERVALDS getINTERVALDS(int paramInt) throws SQLException {
		return inner.getINTERVALDS(paramInt);
	}

	final public TIMESTAMP getTIMESTAMP(int paramInt) throws SQLException {
		return inner.getTIMESTAMP(paramInt);
	}

	final public TIMESTAMPTZ getTIMESTAMPTZ(int paramInt) throws SQLException {
		return inner.getTIMESTAMPTZ(paramInt);
	}

	final public TIMESTAMPLTZ getTIMESTAMPLTZ(int paramInt) throws SQLException {
		return inner.getTIMESTAMPLTZ(paramInt);
	}

	/**
	 * The Unicode stream getters, by index and by name, pass straight through like the ASCII and
	 * binary stream getters above.
	 */
	final public InputStream getUnicodeStream(int paramInt) throws SQLException {
		return inner.getUnicodeStream(paramInt);
	}

	final public InputStream getUnicodeStream(String paramString) throws SQLException {
		return inner.getUnicodeStream(paramString);
	}

	/**
	 * The four-int registration goes to the driver with its arguments in the same order. This
	 * class gives them no meaning of its own.
	 */
	final public void registerOutParameter(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
			throws SQLException {
		inner.registerOutParameter(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	final public void registerOutParameter(String paramString, int paramInt1, int paramInt2, int paramInt3)
			throws SQLException {
		inner.registerOutParameter(paramString, paramInt1, paramInt2, paramInt3);
	}

	/**
	 * The Bytes and Chars variants keep the same four-int signature and forward under their own
	 * names. The caller makes the choice between them, not this class.
	 */
	final public void registerOutParameterBytes(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
			throws SQLException {
		inner.registerOutParameterBytes(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	final public void registerOutParameterChars(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
			throws SQLException {
		inner.registerOutParameterChars(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	/**
	 * Index-table reads come in two forms: the Class overload lets the caller name the element
	 * class, and the one-argument overload leaves that choice to the driver.
	 * getOraclePlsqlIndexTable returns an array of Datum instead.
	 */
	final public Object getPlsqlIndexTable(int paramInt, Class paramClass) throws SQLException {
		return inner.getPlsqlIndexTable(paramInt, paramClass);
	}

	final public Object getPlsqlIndexTable(int paramInt) throws SQLException {
		return inner.getPlsqlIndexTable(paramInt);
	}

	final public Datum[] getOraclePlsqlIndexTable(int paramInt) throws SQLException {
		return inner.getOraclePlsqlIndexTable(paramInt);
	}

	/**
	 * Registers an index-table OUT parameter with four ints that go to the driver in their given
	 * order.
	 */
	final public void registerIndexTableOutParameter(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
			throws SQLException {
		inner.registerIndexTableOutParameter(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	/**
	 * setBinaryFloat and setBinaryDouble each come in a primitive overload and an oracle.sql
	 * object overload. Java overload resolution picks the matching overload on the wrapped
	 * statement at compile time.
	 */
	final public void setBinaryFloat(String paramString, BINARY_FLOAT paramBINARY_FLOAT) throws SQLException {
		inner.setBinaryFloat(paramString, paramBINARY_FLOAT);
	}

	final public void setBinaryFloat(String paramString, float paramFloat) throws SQLException {
		inner.setBinaryFloat(paramString, paramFloat);
	}

	final public void setBinaryDouble(String paramString, double paramDouble) throws SQLException {
		inner.setBinaryDouble(paramString, paramDouble);
	}

	final public void setBinaryDouble(String paramString, BINARY_DOUBLE paramBINARY_DOUBLE) throws SQLException {
		inner.setBinaryDouble(paramString, paramBINARY_DOUBLE);
	}

	/**
	 * setStringForClob and setBytesForBlob take plain String and byte[] values for LOB parameters.
	 * Any conversion to a LOB is left to the driver.
	 */
	final public void setStringForClob(String paramString1, String paramString2) throws SQLException {
		inner.setStringForClob(paramString1, paramString2);
	}

	final public void setBytesForBlob(String paramString, byte[] paramArrayOfByte) throws SQLException {
		inner.setBytesForBlob(paramString, paramArrayOfByte);
	}

	final public void setBigDecimal(String paramString, BigDecimal paramBigDecimal) throws SQLException {
		inner.setBigDecimal(paramString, paramBigDecimal);
	}

	/**
	 * The plain setString and setFixedCHAR are separate driver calls, so any difference in how
	 * CHAR data is compared or padded comes from the driver, not from this class.
	 */
	final public void setString(String paramString1, String paramString2) throws SQLException {
		inner.setString(paramString1, paramString2);
	}

	final public void setFixedCHAR(String paramString1, String paramString2) throws SQLException {
		inner.setFixedCHAR(paramString1, paramString2);
	}

	/**
	 * Binds a ResultSet under a parameter name. This class passes the caller's object as is,
	 * without unwrapping or replacing it.
	 */
	final public void setCursor(String paramString, ResultSet paramResultSet) throws SQLException {
		inner.setCursor(paramString, paramResultSet);
	}

	final public void setNUMBER(String paramString, NUMBER paramNUMBER) throws SQLException {
		inner.setNUMBER(paramString, paramNUMBER);
	}

	final public void setBLOB(String paramString, BLOB paramBLOB) throws SQLException {
		inner.setBLOB(paramString, paramBLOB);
	}

	/**
	 * In these pairs, the upper-case form takes oracle.sql.BLOB and the mixed-case form takes any
	 * java.sql.Blob. The same pattern repeats for CLOB, BFILE, ARRAY and REF further down.
	 */
	final public void setBlob(String paramString, Blob paramBlob) throws SQLException {
		inner.setBlob(paramString, paramBlob);
	}

	final public void setCLOB(String paramString, CLOB paramCLOB) throws SQLException {
		inner.setCLOB(paramString, paramCLOB);
	}

	final public void setClob(String paramString, Clob paramClob) throws SQLException {
		inner.setClob(paramString, paramClob);
	}

	final public void setBFILE(String paramString, BFILE paramBFILE) throws SQLException {
		inner.setBFILE(paramString, paramBFILE);
	}

	final public void setBfile(String paramString, BFILE paramBFILE) throws SQLException {
		inner.setBfile(paramString, paramBFILE);
	}

	final public void setBytes(String paramString, byte[] paramArrayOfByte) throws SQLException {
		inner.setBytes(paramString, paramArrayOfByte);
	}

	final public void setDate(String paramString, Date paramDate, Calendar paramCalendar) throws SQLException {
		inner.setDate(paramString, paramDate, paramCalendar);
	}

	final public void setDate(String paramString, Date paramDate) throws SQLException {
		inner.setDate(paramString, paramDate);
	}

	/**
	 * The interval and timestamp setters mirror the getters above, binding oracle.sql values by
	 * parameter name.
	 */
	final public void setINTERVALYM(String paramString, INTERVALYM paramINTERVALYM) throws SQLException {
		inner.setINTERVALYM(paramString, paramINTERVALYM);
	}

	final public void setINTERVALDS(String paramString, INTERVALDS paramINTERVALDS) throws SQLException {
		inner.setINTERVALDS(paramString, paramINTERVALDS);
	}

	final public void setTIMESTAMP(String paramString, TIMESTAMP paramTIMESTAMP) throws SQLException {
		inner.setTIMESTAMP(paramString, paramTIMESTAMP);
	}

	final public void setTIMESTAMPTZ(String paramString, TIMESTAMPTZ paramTIMESTAMPTZ) throws SQLException {
		inner.setTIMESTAMPTZ(paramString, paramTIMESTAMPTZ);
	}

	final public void setTIMESTAMPLTZ(String paramString, TIMESTAMPLTZ paramTIMESTAMPLTZ) throws SQLException {
		inner.setTIMESTAMPLTZ(paramString, paramTIMESTAMPLTZ);
	}

	/**
	 * These are the older JDBC stream setters with an int length. The long-length and no-length
	 * overloads further down forward the same way. How much of the stream is read, and when, is up
	 * to the driver.
	 */
	final public void setAsciiStream(String paramString, InputStream paramInputStream, int paramInt)
			throws SQLException {
		inner.setAsciiStream(paramString, paramInputStream, paramInt);
	}

	final public void setBinaryStream(String paramString, InputStream paramInputStream, int paramInt)
			throws SQLException {
		inner.setBinaryStream(paramString, paramInputStream, paramInt);
	}

	final public void setUnicodeStream(String paramString, InputStream paramInputStream, int paramInt)
			throws SQLException {
		inner.setUnicodeStream(paramString, paramInputStream, paramInt);
	}

	final public void setCharacterStream(String paramString, Reader paramReader, int paramInt) throws SQLException {
		inner.setCharacterStream(paramString, paramReader, paramInt);
	}

	/**
	 * setArray accepts any java.sql.Array, while setARRAY needs an oracle.sql.ARRAY. This class
	 * does not copy the caller's object in either case.
	 */
	final public void setArray(String paramString, Array paramArray) throws SQLException {
		inner.setArray(paramString, paramArray);
	}

	final public void setARRAY(String paramString, ARRAY paramARRAY) throws SQLException {
		inner.setARRAY(paramString, paramARRAY);
	}

	final public void setOPAQUE(String paramString, OPAQUE paramOPAQUE) throws SQLException {
		inner.setOPAQUE(paramString, paramOPAQUE);
	}

	/**
	 * Binds a descriptor under a parameter name. Nothing in this class records it, so any
	 * resulting state lives in the wrapped statement.
	 */
	final public void setStructDescriptor(String paramString, StructDescriptor paramStructDescriptor)
			throws SQLException {
		inner.setStructDescriptor(paramString, paramStructDescriptor);
	}

	final public void setSTRUCT(String paramString, STRUCT paramSTRUCT) throws SQLException {
		inner.setSTRUCT(paramString, paramSTRUCT);
	}

	final public void setCustomDatum(String paramString, CustomDatum paramCustomDatum) throws SQLException {
		inner.setCustomDatum(paramString, paramCustomDatum);
	}

	final public void setORAData(String paramString, ORAData paramORAData) throws SQLException {
		inner.setORAData(paramString, paramORAData);
	}

	/**
	 * In the four-argument setObject, the two ints are the target java.sql.Types code and the
	 * scale, as in JDBC. The three-argument form below drops the scale, and the two-argument form
	 * also drops the type, leaving the driver to infer it.
	 */
	final public void setObject(String paramString, Object paramObject, int paramInt1, int paramInt2)
			throws SQLException {
		inner.setObject(paramString, paramObject, paramInt1, paramInt2);
	}

	final public void setObject(String paramString, Object paramObject) throws SQLException {
		inner.setObject(paramString, paramObject);
	}

	final public void setObject(String paramString, Object paramObject, int paramInt) throws SQLException {
		inner.setObject(paramString, paramObject, paramInt);
	}

	/**
	 * setRefType and setREF both take oracle.sql.REF, while setRef takes java.sql.Ref. Each goes
	 * to the method of the same name on the wrapped statement.
	 */
	final public void setRefType(String paramString, REF paramREF) throws SQLException {
		inner.setRefType(paramString, paramREF);
	}

	final public void setRef(String paramString, Ref paramRef) throws SQLException {
		inner.setRef(paramString, paramRef);
	}

	final public void setREF(String paramString, REF paramREF) throws SQLException {
		inner.setREF(paramString, paramREF);
	}

	/**
	 * Binds any oracle.sql Datum by name, leaving the driver to choose the SQL type from its
	 * runtime class.
	 */
	final public void setOracleObject(String paramString, Datum paramDatum) throws SQLException {
		inner.setOracleObject(paramString, paramDatum);
	}

	/**
	 * registerOutParameterAtName registers by name instead of by index. Its three overloads add,
	 * in turn, nothing, a second int, or a type name.
	 */
	final public void registerOutParameterAtName(String paramString, int paramInt) throws SQLException {
		inner.registerOutParameterAtName(paramString, paramInt);
	}

	final public void registerOutParameterAtName(String paramString, int paramInt1, int paramInt2) throws SQLException {
		inner.registerOutParameterAtName(paramString, paramInt1, paramInt2);
	}

	final public void registerOutParameterAtName(String paramString1, int paramInt, String paramString2)
			throws SQLException {
		inner.registerOutParameterAtName(paramString1, paramInt, paramString2);
	}

	final public void setTime(String paramString, Time paramTime) throws SQLException {
		inner.setTime(paramString, paramTime);
	}

	final public void setTime(String paramString, Time paramTime, Calendar paramCalendar) throws SQLException {
		inner.setTime(paramString, paramTime, paramCalendar);
	}

	/**
	 * Binds a java.net.URL by name. Any support for URL values depends entirely on the driver.
	 */
	final public void setURL(String paramString, URL paramURL) throws SQLException {
		inner.setURL(paramString, paramURL);
	}

	/**
	 * Reads by index and by name go to the wrapped statement. The Map overloads carry a type map
	 * for user-defined types, and the Class overloads ask the driver to convert to that class,
	 * both as JDBC defines.
	 */
	final public Object getObject(int paramInt) throws SQLException {
		return inner.getObject(paramInt);
	}

	final public Object getObject(String paramString, Map paramMap) throws SQLException {
		return inner.getObject(paramString, paramMap);
	}

	final public Object getObject(String paramString) throws SQLException {
		return inner.getObject(paramString);
	}

	final public Object getObject(int paramInt, Map paramMap) throws SQLException {
		return inner.getObject(paramInt, paramMap);
	}

	final public Object getObject(int paramInt, Class paramClass) throws SQLException {
		return inner.getObject(paramInt, paramClass);
	}

	final public Object getObject(String paramString, Class paramClass) throws SQLException {
		return inner.getObject(paramString, paramClass);
	}

	/**
	 * The primitive getters return the driver's value, and for SQL NULL, JDBC gives 0 or false.
	 * Call wasNull afterwards to tell a real zero from NULL. For example, a NULL OUT NUMBER read
	 * with getInt comes back as 0, and wasNull then returns true.
	 */
	final public boolean getBoolean(String paramString) throws SQLException {
		return inner.getBoolean(paramString);
	}

	final public boolean getBoolean(int paramInt) throws SQLException {
		return inner.getBoolean(paramInt);
	}

	final public byte getByte(String paramString) throws SQLException {
		return inner.getByte(paramString);
	}

	final public byte getByte(int paramInt) throws SQLException {
		return inner.getByte(paramInt);
	}

	final public short getShort(int paramInt) throws SQLException {
		return inner.getShort(paramInt);
	}

	final public short getShort(String paramString) throws SQLException {
		return inner.getShort(paramString);
	}

	final public int getInt(String paramString) throws SQLException {
		return inner.getInt(paramString);
	}

	final public int getInt(int paramInt) throws SQLException {
		return inner.getInt(paramInt);
	}

	final public long getLong(int paramInt) throws SQLException {
		return inner.getLong(paramInt);
	}

	final public long getLong(String paramString) throws SQLException {
		return inner.getLong(paramString);
	}

	final public float getFloat(int paramInt) throws SQLException {
		return inner.getFloat(paramInt);
	}

	final public float getFloat(String paramString) throws SQLException {
		return inner.getFloat(paramString);
	}

	final public double getDouble(int paramInt) throws SQLException {
		return inner.getDouble(paramInt);
	}

	final public double getDouble(String paramString) throws SQLException {
		return inner.getDouble(paramString);
	}

	/**
	 * getBytes returns the array produced by the driver, and no copy is made in this class.
	 */
	final public byte[] getBytes(String paramString) throws SQLException {
		return inner.getBytes(paramString);
	}

	final public byte[] getBytes(int paramInt) throws SQLException {
		return inner.getBytes(paramInt);
	}

	final public Array getArray(String paramString) throws SQLException {
		return inner.getArray(paramString);
	}

	final public Array getArray(int paramInt) throws SQLException {
		return inner.getArray(paramInt);
	}

	final public URL getURL(int paramInt) throws SQLException {
		return inner.getURL(paramInt);
	}

	final public URL getURL(String paramString) throws SQLException {
		return inner.getURL(paramString);
	}

	final public Ref getRef(String paramString) throws SQLException {
		return inner.getRef(paramString);
	}

	final public Ref getRef(int paramInt) throws SQLException {
		return inner.getRef(paramInt);
	}

	final public Reader getCharacterStream(String paramString) throws SQLException {
		return inner.getCharacterStream(paramString);
	}

	/**
	 * These SQLType overloads of registerOutParameter sit alongside the int type-code overloads
	 * below. Following the JDBC signatures, an extra int is a scale and an extra String is a type
	 * name.
	 */
	final public void registerOutParameter(int paramInt1, SQLType paramSQLType, int paramInt2) throws SQLException {
		inner.registerOutParameter(paramInt1, paramSQLType, paramInt2);
	}

	final public void registerOutParameter(String paramString1, SQLType paramSQLType, String paramString2)
			throws SQLException {
		inner.registerOutParameter(paramString1, paramSQLType, paramString2);
	}

	final public void registerOutParameter(int paramInt, SQLType paramSQLType) throws SQLException {
		inner.registerOutParameter(paramInt, paramSQLType);
	}

	final public void registerOutParameter(int paramInt, SQLType paramSQLType, String paramString) throws SQLException {
		inner.registerOutParameter(paramInt, paramSQLType, paramString);
	}

	/**
	 * This is the int-coded registration. In registerOutParameter(int, int, int), the third int is
	 * the scale that JDBC defines for NUMERIC and DECIMAL parameters.
	 */
	final public void registerOutParameter(int paramInt1, int paramInt2) throws SQLException {
		inner.registerOutParameter(paramInt1, paramInt2);
	}

	final public void registerOutParameter(String paramString, SQLType paramSQLType) throws SQLException {
		inner.registerOutParameter(paramString, paramSQLType);
	}

	final public void registerOutParameter(String paramString, SQLType paramSQLType, int paramInt) throws SQLException {
		inner.registerOutParameter(paramString, paramSQLType, paramInt);
	}

	final public void registerOutParameter(String paramString, int paramInt) throws SQLException {
		inner.registerOutParameter(paramString, paramInt);
	}

	final public void registerOutParameter(String paramString, int paramInt1, int paramInt2) throws SQLException {
		inner.registerOutParameter(paramString, paramInt1, paramInt2);
	}

	final public void registerOutParameter(int paramInt1, int paramInt2, String paramString) throws SQLException {
		inner.registerOutParameter(paramInt1, paramInt2, paramString);
	}

	final public void registerOutParameter(String paramString1, int paramInt, String paramString2)
			throws SQLException {
		inner.registerOutParameter(paramString1, paramInt, paramString2);
	}

	final public void registerOutParameter(int paramInt1, int paramInt2, int paramInt3) throws SQLException {
		inner.registerOutParameter(paramInt1, paramInt2, paramInt3);
	}

	/**
	 * These JDBC 4 stream and LOB setters by name, with or without a length, pass the caller's
	 * stream through. This class neither reads nor closes it.
	 */
	final public void setBlob(String paramString, InputStream paramInputStream) throws SQLException {
		inner.setBlob(paramString, paramInputStream);
	}

	final public void setBlob(String paramString, InputStream paramInputStream, long paramLong) throws SQLException {
		inner.setBlob(paramString, paramInputStream, paramLong);
	}

	final public void setClob(String paramString, Reader paramReader, long paramLong) throws SQLException {
		inner.setClob(paramString, paramReader, paramLong);
	}

	final public void setClob(String paramString, Reader paramReader) throws SQLException {
		inner.setClob(paramString, paramReader);
	}

	final public void setAsciiStream(String paramString, InputStream paramInputStream) throws SQLException {
		inner.setAsciiStream(paramString, paramInputStream);
	}

	final public void setAsciiStream(String paramString, InputStream paramInputStream, long paramLong)
			throws SQLException {
		inner.setAsciiStream(paramString, paramInputStream, paramLong);
	}

	final public void setBinaryStream(String paramString, InputStream paramInputStream, long paramLong)
			throws SQLException {
		inner.setBinaryStream(paramString, paramInputStream, paramLong);
	}

	final public void setBinaryStream(String paramString, InputStream paramInputStream) throws SQLException {
		inner.setBinaryStream(paramString, paramInputStream);
	}

	final public void setCharacterStream(String paramString, Reader paramReader) throws SQLException {
		inner.setCharacterStream(paramString, paramReader);
	}

	final public void setCharacterStream(String paramString, Reader paramReader, long paramLong) throws SQLException {
		inner.setCharacterStream(paramString, paramReader, paramLong);
	}

	/**
	 * In setObject with an SQLType, the type object goes to the driver unchanged. The overload
	 * below adds an int scaleOrLength as its last argument.
	 */
	final public void setObject(String paramString, Object paramObject, SQLType paramSQLType) throws SQLException {
		inner.setObject(paramString, paramObject, paramSQLType);
	}

	final public void setObject(String paramString, Object paramObject, SQLType paramSQLType, int paramInt)
			throws SQLException {
		inner.setObject(paramString, paramObject, paramSQLType, paramInt);
	}

	/**
	 * The Time, Date and Timestamp getters that take a Calendar let the driver build the value in
	 * that calendar's time zone. The plain forms use the driver's default.
	 */
	final public Time getTime(int paramInt) throws SQLException {
		return inner.getTime(paramInt);
	}

	final public Time getTime(int paramInt, Calendar paramCalendar) throws SQLException {
		return inner.getTime(paramInt, paramCalendar);
	}

	final public Time getTime(String paramString, Calendar paramCalendar) throws SQLException {
		return inner.getTime(paramString, paramCalendar);
	}

	final public Time getTime(String paramString) throws SQLException {
		return inner.getTime(paramString);
	}

	final public Date getDate(int paramInt, Calendar paramCalendar) throws SQLException {
		return inner.getDate(paramInt, paramCalendar);
	}

	final public Date getDate(String paramString) throws SQLException {
		return inner.getDate(paramString);
	}

	final public Date getDate(int paramInt) throws SQLException {
		return inner.getDate(paramInt);
	}

	final public Date getDate(String paramString, Calendar paramCalendar) throws SQLException {
		return inner.getDate(paramString, paramCalendar);
	}

	final public String getString(String paramString) throws SQLException {
		return inner.getString(paramString);
	}

	final public String getString(int paramInt) throws SQLException {
		return inner.getString(paramInt);
	}

	/**
	 * Because getters and wasNull both forward to the same wrapped statement, the answer refers to
	 * the most recent getter run on that driver statement, whether called through this wrapper or
	 * on the driver directly.
	 */
	final public boolean wasNull() throws SQLException {
		return inner.wasNull();
	}

	/**
	 * JDBC's getBigDecimal(int, int) takes a scale as its second argument. The driver applies that
	 * scale, and this method only forwards it.
	 */
	final public BigDecimal getBigDecimal(int paramInt1, int paramInt2) throws SQLException {
		return inner.getBigDecimal(paramInt1, paramInt2);
	}

	final public BigDecimal getBigDecimal(String paramString) throws SQLException {
		return inner.getBigDecimal(paramString);
	}

	final public BigDecimal getBigDecimal(int paramInt) throws SQLException {
		return inner.getBigDecimal(paramInt);
	}

	final public Timestamp getTimestamp(int paramInt, Calendar paramCalendar) throws SQLException {
		return inner.getTimestamp(paramInt, paramCalendar);
	}

	final public Timestamp getTimestamp(String paramString) throws SQLException {
		return inner.getTimestamp(paramString);
	}

	final public Timestamp getTimestamp(int paramInt) throws SQLException {
		return inner.getTimestamp(paramInt);
	}

	final public Timestamp getTimestamp(String paramString, Calendar paramCalendar) throws SQLException {
		return inner.getTimestamp(paramString, paramCalendar);
	}

	/**
	 * The Blob, Clob and NClob getters return the driver's LOB objects unchanged, by index and by
	 * name.
	 */
	final public Blob getBlob(String paramString) throws SQLException {
		return inner.getBlob(paramString);
	}

	final public Blob getBlob(int paramInt) throws SQLException {
		return inner.getBlob(paramInt);
	}

	final public Clob getClob(String paramString) throws SQLException {
		return inner.getClob(paramString);
	}

	final public Clob getClob(int paramInt) throws SQLException {
		return inner.getClob(paramInt);
	}

	/**
	 * The RowId getters and setter use java.sql.RowId, separate from the oracle.sql ROWID forms
	 * above.
	 */
	final public RowId getRowId(String paramString) throws SQLException {
		return inner.getRowId(paramString);
	}

	final public RowId getRowId(int paramInt) throws SQLException {
		return inner.getRowId(paramInt);
	}

	final public void setRowId(String paramString, RowId paramRowId) throws SQLException {
		inner.setRowId(paramString, paramRowId);
	}

	/**
	 * These national character set setters parallel setString and the stream setters. They forward
	 * under their own names so the driver can bind the values as national character data.
	 */
	final public void setNString(String paramString1, String paramString2) throws SQLException {
		inner.setNString(paramString1, paramString2);
	}

	final public void setNCharacterStream(String paramString, Reader paramReader, long paramLong) throws SQLException {
		inner.setNCharacterStream(paramString, paramReader, paramLong);
	}

	final public void setNCharacterStream(String paramString, Reader paramReader) throws SQLException {
		inner.setNCharacterStream(paramString, paramReader);
	}

	final public void setNClob(String paramString, NClob paramNClob) throws SQLException {
		inner.setNClob(paramString, paramNClob);
	}

	final public void setNClob(String paramString, Reader paramReader, long paramLong) throws SQLException {
		inner.setNClob(paramString, paramReader, paramLong);
	}

	final public void setNClob(String paramString, Reader paramReader) throws SQLException {
		inner.setNClob(paramString, paramReader);
	}

	final public NClob getNClob(String paramString) throws SQLException {
		return inner.getNClob(paramString);
	}

	final public NClob getNClob(int paramInt) throws SQLException {
		return inner.getNClob(paramInt);
	}

	/**
	 * The SQLXML setter and getters pass the SQLXML object between caller and driver without
	 * touching it.
	 */
	final public void setSQLXML(String paramString, SQLXML paramSQLXML) throws SQLException {
		inner.setSQLXML(paramString, paramSQLXML);
	}

	final public SQLXML getSQLXML(String paramString) throws SQLException {
		return inner.getSQLXML(paramString);
	}

	final public SQLXML getSQLXML(int paramInt) throws SQLException {
		return inner.getSQLXML(paramInt);
	}

	/**
	 * getNString and getNCharacterStream are the national-character reads that pair with the
	 * setters above, by name and by index.
	 */
	final public String getNString(String paramString) throws SQLException {
		return inner.getNString(paramString);
	}

	final public String getNString(int paramInt) throws SQLException {
		return inner.getNString(paramInt);
	}

	final public Reader getNCharacterStream(int paramInt) throws SQLException {
		return inner.getNCharacterStream(paramInt);
	}

	final public Reader getNCharacterStream(String paramString) throws SQLException {
		return inner.getNCharacterStream(paramString);
	}
}
