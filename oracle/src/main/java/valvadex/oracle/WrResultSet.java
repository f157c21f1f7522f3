/*
 * Wraps a driver-supplied Oracle result set so that each JDBC and Oracle-extension call is
 * forwarded to it, with the TraceSQL layer hooked into two points of the cursor's life. Reads,
 * updates, scrolling, metadata and wrapper queries pass straight to the inner object and hand back
 * its results and exceptions unchanged. Only next() and close() do extra work: next() passes the
 * outcome of each advance to TraceSQL.rsnext and returns what that call gives back, and close()
 * calls TraceSQL.rsclose before closing the inner result set. The wrapper keeps no row state of
 * its own, so cursor position, the last-read null flag, warnings and staged updates all live in
 * the inner object.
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
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import oracle.jdbc.OracleDataFactory;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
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
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import valvadex.agent.trace.sql.TraceSQL;

/**
 * Every method is final, so a subclass cannot override the forwarding or the two tracing hooks.
 * Because the class implements OracleResultSet, an instance can stand wherever the driver's own
 * result set is expected, including callers that use the Oracle-typed getters.
 */
public class WrResultSet implements OracleResultSet {
	/**
	 * The driver's result set that receives every call. It is assigned only in the constructor, so
	 * all cursor, null-flag and update state described by the methods below belongs to this one
	 * object for the wrapper's whole life.
	 */
	private OracleResultSet inner;
    /**
     * Statement handed in by whoever builds the wrapper and kept beside the inner result set;
     * getStatement() further down answers from the inner object rather than from this field.
     */
    private Statement stmt;

	/**
	 * Stores both references as given without checking them. A null inner would surface as a
	 * NullPointerException on the first forwarded call, including next() and close(), rather than
	 * here.
	 */
	public WrResultSet(Statement stmt, OracleResultSet inner) {
		this.inner = inner;
        this.stmt = stmt;
	}
    /**
     * Oracle-extension getter that builds the column value through the caller's OracleDataFactory.
     * The factory is passed on untouched, so how the raw column data becomes an object is decided
     * entirely by the driver and the factory.
     */
    public final Object getObject(int columnIndex,OracleDataFactory factory) throws SQLException{
        return inner.getObject(columnIndex,factory);
    }

    public final Object getObject(String columnLabel,OracleDataFactory factory) throws SQLException{
        return inner.getObject(columnLabel,factory);
    }

    /**
     * The getBfile and getBFILE spellings are kept as separate methods, each forwarded to the
     * inner method of the same name rather than to each other, so each keeps whatever behaviour
     * the driver gives that name.
     */
    public final BFILE getBfile(String s) throws SQLException{
        return inner.getBfile(s);
    }

    public final BFILE getBfile(int i) throws SQLException{
        return inner.getBfile(i);
    }

    /**
     * Returns the driver's ARRAY object for a collection column; like every Oracle-typed getter
     * here, the name and index forms reach the inner result set separately, so column-label lookup
     * is done by the driver.
     */
    public final ARRAY getARRAY(int i) throws SQLException{
        return inner.getARRAY(i);
    }

    public final ARRAY getARRAY(String s) throws SQLException{
        return inner.getARRAY(s);
    }

    public final BFILE getBFILE(int i) throws SQLException{
        return inner.getBFILE(i);
    }

    public final BFILE getBFILE(String s) throws SQLException{
        return inner.getBFILE(s);
    }

    public final BLOB getBLOB(String s) throws SQLException{
        return inner.getBLOB(s);
    }

    public final BLOB getBLOB(int i) throws SQLException{
        return inner.getBLOB(i);
    }

    public final CHAR getCHAR(int i) throws SQLException{
        return inner.getCHAR(i);
    }

    public final CHAR getCHAR(String s) throws SQLException{
        return inner.getCHAR(s);
    }

    public final CLOB getCLOB(String s) throws SQLException{
        return inner.getCLOB(s);
    }

    public final CLOB getCLOB(int i) throws SQLException{
        return inner.getCLOB(i);
    }

    public final OPAQUE getOPAQUE(int i) throws SQLException{
        return inner.getOPAQUE(i);
    }

    public final OPAQUE getOPAQUE(String s) throws SQLException{
        return inner.getOPAQUE(s);
    }

    /**
     * Interval and timestamp getters return Oracle's own datum classes instead of java.sql types,
     * so values reach the caller in the driver's representation with no conversion in this class.
     */
    public final INTERVALYM getINTERVALYM(int i) throws SQLException{
        return inner.getINTERVALYM(i);
    }

    public final INTERVALYM getINTERVALYM(String s) throws SQLException{
        return inner.getINTERVALYM(s);
    }

    public final INTERVALDS getINTERVALDS(int i) throws SQLException{
        return inner.getINTERVALDS(i);
    }

    public final INTERVALDS getINTERVALDS(String s) throws SQLException{
        return inner.getINTERVALDS(s);
    }

    public final TIMESTAMP getTIMESTAMP(String s) throws SQLException{
        return inner.getTIMESTAMP(s);
    }

    public final TIMESTAMP getTIMESTAMP(int i) throws SQLException{
        return inner.getTIMESTAMP(i);
    }

    public final TIMESTAMPTZ getTIMESTAMPTZ(String s) throws SQLException{
        return inner.getTIMESTAMPTZ(s);
    }

    public final TIMESTAMPTZ getTIMESTAMPTZ(int i) throws SQLException{
        return inner.getTIMESTAMPTZ(i);
    }

    public final TIMESTAMPLTZ getTIMESTAMPLTZ(int i) throws SQLException{
        return inner.getTIMESTAMPLTZ(i);
    }

    public final TIMESTAMPLTZ getTIMESTAMPLTZ(String s) throws SQLException{
        return inner.getTIMESTAMPLTZ(s);
    }

    /**
     * Hands back the nested cursor exactly as the driver returns it, without wrapping it in this
     * class, so next() and close() on that inner cursor do not pass through TraceSQL.
     */
    public final ResultSet getCursor(int i) throws SQLException{
        return inner.getCursor(i);
    }

    public final ResultSet getCursor(String s) throws SQLException{
        return inner.getCursor(s);
    }

    /**
     * Builds a CustomDatum through the supplied factory; the name form and the index form below
     * differ only in how the column is identified to the inner result set.
     */
    public final CustomDatum getCustomDatum(String s,CustomDatumFactory factory) throws SQLException{
        return inner.getCustomDatum(s,factory);
    }

    public final CustomDatum getCustomDatum(int i,CustomDatumFactory factory) throws SQLException{
        return inner.getCustomDatum(i,factory);
    }

    /**
     * Same pattern as the CustomDatum getters but with the ORAData factory interface; the object
     * returned is whatever the factory produces from the driver's column value.
     */
    public final ORAData getORAData(String s,ORADataFactory factory) throws SQLException{
        return inner.getORAData(s,factory);
    }

    public final ORAData getORAData(int i,ORADataFactory factory) throws SQLException{
        return inner.getORAData(i,factory);
    }

    public final DATE getDATE(String s) throws SQLException{
        return inner.getDATE(s);
    }

    public final DATE getDATE(int i) throws SQLException{
        return inner.getDATE(i);
    }

    public final NUMBER getNUMBER(String s) throws SQLException{
        return inner.getNUMBER(s);
    }

    public final NUMBER getNUMBER(int i) throws SQLException{
        return inner.getNUMBER(i);
    }

    /**
     * Returns the column as a generic Datum; its concrete subclass follows the column's SQL type
     * as chosen by the driver, so callers normally test or cast the result.
     */
    public final Datum getOracleObject(String s) throws SQLException{
        return inner.getOracleObject(s);
    }

    public final Datum getOracleObject(int i) throws SQLException{
        return inner.getOracleObject(i);
    }

    public final RAW getRAW(String s) throws SQLException{
        return inner.getRAW(s);
    }

    public final RAW getRAW(int i) throws SQLException{
        return inner.getRAW(i);
    }

    public final REF getREF(String s) throws SQLException{
        return inner.getREF(s);
    }

    public final REF getREF(int i) throws SQLException{
        return inner.getREF(i);
    }

    public final ROWID getROWID(String s) throws SQLException{
        return inner.getROWID(s);
    }

    public final ROWID getROWID(int i) throws SQLException{
        return inner.getROWID(i);
    }

    public final STRUCT getSTRUCT(String s) throws SQLException{
        return inner.getSTRUCT(s);
    }

    public final STRUCT getSTRUCT(int i) throws SQLException{
        return inner.getSTRUCT(i);
    }

    /**
     * The Oracle-typed update methods, like the standard ones further down, only stage a value in
     * the inner result set's current or insert row. Nothing reaches the database until updateRow()
     * or insertRow() is called, and both of those are forwarded unchanged.
     */
    public final void updateARRAY(String s,ARRAY array) throws SQLException{
    inner.updateARRAY(s,array);
    }

    public final void updateARRAY(int i,ARRAY array) throws SQLException{
    inner.updateARRAY(i,array);
    }

    /**
     * Mirrors the getBfile/getBFILE pair: two update spellings, each forwarded to its own inner
     * method.
     */
    public final void updateBfile(String s,BFILE bfile) throws SQLException{
    inner.updateBfile(s,bfile);
    }

    public final void updateBfile(int i,BFILE bfile) throws SQLException{
    inner.updateBfile(i,bfile);
    }

    public final void updateBFILE(String s,BFILE bfile) throws SQLException{
    inner.updateBFILE(s,bfile);
    }

    public final void updateBFILE(int i,BFILE bfile) throws SQLException{
    inner.updateBFILE(i,bfile);
    }

    public final void updateBLOB(String s,BLOB blob) throws SQLException{
    inner.updateBLOB(s,blob);
    }

    public final void updateBLOB(int i,BLOB blob) throws SQLException{
    inner.updateBLOB(i,blob);
    }

    public final void updateCHAR(String s,CHAR aChar) throws SQLException{
    inner.updateCHAR(s,aChar);
    }

    public final void updateCHAR(int i,CHAR aChar) throws SQLException{
    inner.updateCHAR(i,aChar);
    }

    public final void updateCLOB(String s,CLOB clob) throws SQLException{
    inner.updateCLOB(s,clob);
    }

    public final void updateCLOB(int i,CLOB clob) throws SQLException{
    inner.updateCLOB(i,clob);
    }

    /**
     * Staging a CustomDatum or ORAData hands the object to the driver, which obtains the value to
     * store from it; this wrapper does not inspect or convert it.
     */
    public final void updateCustomDatum(String s,CustomDatum customDatum) throws SQLException{
    inner.updateCustomDatum(s,customDatum);
    }

    public final void updateCustomDatum(int i,CustomDatum customDatum) throws SQLException{
    inner.updateCustomDatum(i,customDatum);
    }

    public final void updateORAData(String s,ORAData oraData) throws SQLException{
    inner.updateORAData(s,oraData);
    }

    public final void updateORAData(int i,ORAData oraData) throws SQLException{
    inner.updateORAData(i,oraData);
    }

    public final void updateDATE(String s,DATE date) throws SQLException{
    inner.updateDATE(s,date);
    }

    public final void updateDATE(int i,DATE date) throws SQLException{
    inner.updateDATE(i,date);
    }

    public final void updateINTERVALYM(String s,INTERVALYM intervalym) throws SQLException{
    inner.updateINTERVALYM(s,intervalym);
    }

    public final void updateINTERVALYM(int i,INTERVALYM intervalym) throws SQLException{
    inner.updateINTERVALYM(i,intervalym);
    }

    public final void updateINTERVALDS(String s,INTERVALDS intervalds) throws SQLException{
    inner.updateINTERVALDS(s,intervalds);
    }

    public final void updateINTERVALDS(int i,INTERVALDS intervalds) throws SQLException{
    inner.updateINTERVALDS(i,intervalds);
    }

    public final void updateTIMESTAMP(String s,TIMESTAMP timestamp) throws SQLException{
    inner.updateTIMESTAMP(s,timestamp);
    }

    public final void updateTIMESTAMP(int i,TIMESTAMP timestamp) throws SQLException{
    inner.updateTIMESTAMP(i,timestamp);
    }

    public final void updateTIMESTAMPTZ(String s,TIMESTAMPTZ timestamptz) throws SQLException{
    inner.updateTIMESTAMPTZ(s,timestamptz);
    }

    public final void updateTIMESTAMPTZ(int i,TIMESTAMPTZ timestamptz) throws SQLException{
    inner.updateTIMESTAMPTZ(i,timestamptz);
    }

    public final void updateTIMESTAMPLTZ(String s,TIMESTAMPLTZ timestampltz) throws SQLException{
    inner.updateTIMESTAMPLTZ(s,timestampltz);
    }

    public final void updateTIMESTAMPLTZ(int i,TIMESTAMPLTZ timestampltz) throws SQLException{
    inner.updateTIMESTAMPLTZ(i,timestampltz);
    }

    public final void updateNUMBER(String s,NUMBER number) throws SQLException{
    inner.updateNUMBER(s,number);
    }

    public final void updateNUMBER(int i,NUMBER number) throws SQLException{
    inner.updateNUMBER(i,number);
    }

    /**
     * Accepts any Datum subclass; whether the datum's type suits the target column is checked by
     * the driver when the value is staged or written.
     */
    public final void updateOracleObject(String s,Datum datum) throws SQLException{
    inner.updateOracleObject(s,datum);
    }

    public final void updateOracleObject(int i,Datum datum) throws SQLException{
    inner.updateOracleObject(i,datum);
    }

    public final void updateRAW(String s,RAW raw) throws SQLException{
    inner.updateRAW(s,raw);
    }

    public final void updateRAW(int i,RAW raw) throws SQLException{
    inner.updateRAW(i,raw);
    }

    public final void updateREF(String s,REF ref) throws SQLException{
    inner.updateREF(s,ref);
    }

    public final void updateREF(int i,REF ref) throws SQLException{
    inner.updateREF(i,ref);
    }

    public final void updateROWID(String s,ROWID rowid) throws SQLException{
    inner.updateROWID(s,rowid);
    }

    public final void updateROWID(int i,ROWID rowid) throws SQLException{
    inner.updateROWID(i,rowid);
    }

    public final void updateSTRUCT(String s,STRUCT struct) throws SQLException{
    inner.updateSTRUCT(s,struct);
    }

    public final void updateSTRUCT(int i,STRUCT struct) throws SQLException{
    inner.updateSTRUCT(i,struct);
    }

    /**
     * Oracle-extension query for the column's authorization indicator, answered entirely by the
     * inner result set for the current row.
     */
    public final OracleResultSet.AuthorizationIndicator getAuthorizationIndicator(int i) throws SQLException{
        return inner.getAuthorizationIndicator(i);
    }

    public final OracleResultSet.AuthorizationIndicator getAuthorizationIndicator(String s) throws SQLException{
        return inner.getAuthorizationIndicator(s);
    }

    /**
     * updateBytes is overloaded for both column forms; the array reference is passed straight
     * through.
     */
    public final void updateBytes(String s,byte[] bytes) throws SQLException{
    inner.updateBytes(s,bytes);
    }

    public final void updateBytes(int i,byte[] bytes) throws SQLException{
    inner.updateBytes(i,bytes);
    }

    /**
     * Raw Map parameter: the type map is forwarded unchanged, so user-defined type mapping is
     * applied by the driver.
     */
    public final Object getObject(int i,Map map) throws SQLException{
        return inner.getObject(i,map);
    }

    public final Object getObject(String s) throws SQLException{
        return inner.getObject(s);
    }

    public final Object getObject(int i) throws SQLException{
        return inner.getObject(i);
    }

    public final Object getObject(String s,Map map) throws SQLException{
        return inner.getObject(s,map);
    }

    /**
     * Raw Class parameter, so the result comes back as Object and the caller must cast it; the
     * conversion to the requested class happens inside the inner result set.
     */
    public final Object getObject(int i,Class aClass) throws SQLException{
        return inner.getObject(i,aClass);
    }

    public final Object getObject(String s,Class aClass) throws SQLException{
        return inner.getObject(s,aClass);
    }

    /**
     * Primitive getters cannot return null, so under JDBC a SQL NULL comes back as false or zero;
     * callers tell that case apart from a real false or zero with wasNull() right after the read.
     */
    public final boolean getBoolean(int i) throws SQLException{
        return inner.getBoolean(i);
    }

    public final boolean getBoolean(String s) throws SQLException{
        return inner.getBoolean(s);
    }

    public final byte getByte(String s) throws SQLException{
        return inner.getByte(s);
    }

    public final byte getByte(int i) throws SQLException{
        return inner.getByte(i);
    }

    public final short getShort(int i) throws SQLException{
        return inner.getShort(i);
    }

    public final short getShort(String s) throws SQLException{
        return inner.getShort(s);
    }

    public final int getInt(int i) throws SQLException{
        return inner.getInt(i);
    }

    public final int getInt(String s) throws SQLException{
        return inner.getInt(s);
    }

    public final long getLong(String s) throws SQLException{
        return inner.getLong(s);
    }

    public final long getLong(int i) throws SQLException{
        return inner.getLong(i);
    }

    public final float getFloat(String s) throws SQLException{
        return inner.getFloat(s);
    }

    public final float getFloat(int i) throws SQLException{
        return inner.getFloat(i);
    }

    public final double getDouble(String s) throws SQLException{
        return inner.getDouble(s);
    }

    public final double getDouble(int i) throws SQLException{
        return inner.getDouble(i);
    }

    /**
     * Returns whatever byte array the driver produces for the column; the wrapper adds no copying
     * or length checks.
     */
    public final byte[] getBytes(int i) throws SQLException{
        return inner.getBytes(i);
    }

    public final byte[] getBytes(String s) throws SQLException{
        return inner.getBytes(s);
    }

    /**
     * Java evaluates inner.next() first, so the cursor has already moved, or failed to move,
     * before TraceSQL.rsnext is called with that outcome and the inner result set. The caller
     * receives rsnext's return value, not inner.next()'s directly. If inner.next() throws, rsnext
     * is never reached; for example, a loop reading three rows calls rsnext four times, three with
     * true and one with false.
     */
    public final boolean next() throws SQLException{
        return TraceSQL.rsnext(inner.next(),  inner);
    }

    public final Array getArray(int i) throws SQLException{
        return inner.getArray(i);
    }

    public final Array getArray(String s) throws SQLException{
        return inner.getArray(s);
    }

    public final URL getURL(int i) throws SQLException{
        return inner.getURL(i);
    }

    public final URL getURL(String s) throws SQLException{
        return inner.getURL(s);
    }

    /**
     * Scrolling moves such as first() are forwarded directly and do not go through TraceSQL; only
     * next() reports cursor movement to the tracing layer.
     */
    public final boolean first() throws SQLException{
        return inner.first();
    }

    /**
     * rsclose runs before inner.close(), so the tracing hook receives the result set while it is
     * still open. If rsclose throws a runtime exception, inner.close() is not reached and the
     * inner result set stays open.
     */
    public final void close() throws SQLException{
        TraceSQL.rsclose(inner);
        inner.close();
    }

    /**
     * Reports the inner result set's scroll type; whether first(), previous(), absolute() and the
     * other scrolling calls succeed depends on this value, since they are forwarded without any
     * check.
     */
    public final int getType() throws SQLException{
        return inner.getType();
    }

    public final Ref getRef(String s) throws SQLException{
        return inner.getRef(s);
    }

    public final Ref getRef(int i) throws SQLException{
        return inner.getRef(i);
    }

    /**
     * Forwarded without tracing; it will fail or succeed exactly as the inner result set decides
     * for its scroll type.
     */
    public final boolean previous() throws SQLException{
        return inner.previous();
    }

    /**
     * Because every getter reads through the same inner result set, its null flag reflects the
     * last value read through this wrapper; call this right after the getter it refers to.
     */
    public final boolean wasNull() throws SQLException{
        return inner.wasNull();
    }

    /**
     * Two-argument form with an explicit scale; both numbers are passed on and the driver applies
     * the scale to the decimal it builds.
     */
    public final BigDecimal getBigDecimal(int i,int i1) throws SQLException{
        return inner.getBigDecimal(i,i1);
    }

    public final BigDecimal getBigDecimal(String s) throws SQLException{
        return inner.getBigDecimal(s);
    }

    public final BigDecimal getBigDecimal(String s,int i) throws SQLException{
        return inner.getBigDecimal(s,i);
    }

    public final BigDecimal getBigDecimal(int i) throws SQLException{
        return inner.getBigDecimal(i);
    }

    /**
     * The Calendar supplies the time zone the driver uses to build the Timestamp; the wrapper
     * passes it on unchanged, so null or a particular zone is handled inside the driver.
     */
    public final Timestamp getTimestamp(int i,Calendar calendar) throws SQLException{
        return inner.getTimestamp(i,calendar);
    }

    public final Timestamp getTimestamp(String s,Calendar calendar) throws SQLException{
        return inner.getTimestamp(s,calendar);
    }

    public final Timestamp getTimestamp(String s) throws SQLException{
        return inner.getTimestamp(s);
    }

    public final Timestamp getTimestamp(int i) throws SQLException{
        return inner.getTimestamp(i);
    }

    /**
     * Stream getters hand back the driver's stream directly; under JDBC such a stream should be
     * read fully before another column is read or the cursor moves, since either can invalidate
     * it.
     */
    public final InputStream getAsciiStream(int i) throws SQLException{
        return inner.getAsciiStream(i);
    }

    public final InputStream getAsciiStream(String s) throws SQLException{
        return inner.getAsciiStream(s);
    }

    public final InputStream getUnicodeStream(String s) throws SQLException{
        return inner.getUnicodeStream(s);
    }

    public final InputStream getUnicodeStream(int i) throws SQLException{
        return inner.getUnicodeStream(i);
    }

    public final InputStream getBinaryStream(int i) throws SQLException{
        return inner.getBinaryStream(i);
    }

    public final InputStream getBinaryStream(String s) throws SQLException{
        return inner.getBinaryStream(s);
    }

    /**
     * Warnings accumulate on the inner result set, so calls made straight on the inner object and
     * calls made through the wrapper share one warning chain.
     */
    public final SQLWarning getWarnings() throws SQLException{
        return inner.getWarnings();
    }

    public final void clearWarnings() throws SQLException{
    inner.clearWarnings();
    }

    public final String getCursorName() throws SQLException{
        return inner.getCursorName();
    }

    /**
     * Metadata comes from the inner result set, so column counts, names and types are exactly
     * those of the wrapped query.
     */
    public final ResultSetMetaData getMetaData() throws SQLException{
        return inner.getMetaData();
    }

    /**
     * Maps a column label to its 1-based index using the driver's own lookup; the name-based
     * methods in this class all reach the same lookup inside the inner result set.
     */
    public final int findColumn(String s) throws SQLException{
        return inner.findColumn(s);
    }

    public final Reader getCharacterStream(String s) throws SQLException{
        return inner.getCharacterStream(s);
    }

    public final Reader getCharacterStream(int i) throws SQLException{
        return inner.getCharacterStream(i);
    }

    /**
     * Position queries read the inner cursor, so they agree with moves made through next(),
     * first(), absolute() and the other forwarded calls.
     */
    public final boolean isBeforeFirst() throws SQLException{
        return inner.isBeforeFirst();
    }

    public final boolean isAfterLast() throws SQLException{
        return inner.isAfterLast();
    }

    public final boolean isFirst() throws SQLException{
        return inner.isFirst();
    }

    public final boolean isLast() throws SQLException{
        return inner.isLast();
    }

    /**
     * Moves the inner cursor before the first row without notifying TraceSQL; a next() after this
     * call is traced as usual.
     */
    public final void beforeFirst() throws SQLException{
    inner.beforeFirst();
    }

    public final void afterLast() throws SQLException{
    inner.afterLast();
    }

    /**
     * Row numbers are 1-based as kept by the inner result set; under JDBC zero means there is no
     * current row.
     */
    public final int getRow() throws SQLException{
        return inner.getRow();
    }

    /**
     * Under JDBC a positive argument counts from the first row and a negative one from the last:
     * on five rows, absolute(3) lands on row 3 and returns true, absolute(-1) lands on row 5, and
     * absolute(6) leaves the cursor after the last row and returns false.
     */
    public final boolean absolute(int i) throws SQLException{
        return inner.absolute(i);
    }

    /**
     * Moves relative to the current row; from row 2 of five, relative(2) reaches row 4, while
     * relative(10) goes past the end and returns false. None of this is traced.
     */
    public final boolean relative(int i) throws SQLException{
        return inner.relative(i);
    }

    /**
     * Fetch direction and fetch size are hints kept by the inner result set; setting them here is
     * the same as setting them on the driver's object.
     */
    public final void setFetchDirection(int i) throws SQLException{
    inner.setFetchDirection(i);
    }

    public final int getFetchDirection() throws SQLException{
        return inner.getFetchDirection();
    }

    public final void setFetchSize(int i) throws SQLException{
    inner.setFetchSize(i);
    }

    public final int getFetchSize() throws SQLException{
        return inner.getFetchSize();
    }

    public final int getConcurrency() throws SQLException{
        return inner.getConcurrency();
    }

    /**
     * Row-state flags come from the inner result set and describe the current row after the
     * forwarded updateRow(), insertRow() or deleteRow() calls.
     */
    public final boolean rowUpdated() throws SQLException{
        return inner.rowUpdated();
    }

    public final boolean rowInserted() throws SQLException{
        return inner.rowInserted();
    }

    public final boolean rowDeleted() throws SQLException{
        return inner.rowDeleted();
    }

    /**
     * updateNull stages SQL NULL for the column; like every update method it has no effect until
     * updateRow() or insertRow().
     */
    public final void updateNull(String s) throws SQLException{
    inner.updateNull(s);
    }

    public final void updateNull(int i) throws SQLException{
    inner.updateNull(i);
    }

    public final void updateBoolean(String s,boolean b) throws SQLException{
    inner.updateBoolean(s,b);
    }

    public final void updateBoolean(int i,boolean b) throws SQLException{
    inner.updateBoolean(i,b);
    }

    public final void updateByte(String s,byte b) throws SQLException{
    inner.updateByte(s,b);
    }

    public final void updateByte(int i,byte b) throws SQLException{
    inner.updateByte(i,b);
    }

    public final void updateShort(String s,short i) throws SQLException{
    inner.updateShort(s,i);
    }

    public final void updateShort(int i,short i1) throws SQLException{
    inner.updateShort(i,i1);
    }

    public final void updateInt(String s,int i) throws SQLException{
    inner.updateInt(s,i);
    }

    public final void updateInt(int i,int i1) throws SQLException{
    inner.updateInt(i,i1);
    }

    public final void updateLong(String s,long l) throws SQLException{
    inner.updateLong(s,l);
    }

    public final void updateLong(int i,long l) throws SQLException{
    inner.updateLong(i,l);
    }

    public final void updateFloat(int i,float v) throws SQLException{
    inner.updateFloat(i,v);
    }

    public final void updateFloat(String s,float v) throws SQLException{
    inner.updateFloat(s,v);
    }

    public final void updateDouble(String s,double v) throws SQLException{
    inner.updateDouble(s,v);
    }

    public final void updateDouble(int i,double v) throws SQLException{
    inner.updateDouble(i,v);
    }

    public final void updateBigDecimal(int i,BigDecimal bigDecimal) throws SQLException{
    inner.updateBigDecimal(i,bigDecimal);
    }

    public final void updateBigDecimal(String s,BigDecimal bigDecimal) throws SQLException{
    inner.updateBigDecimal(s,bigDecimal);
    }

    /**
     * Standard typed update methods follow the same staging rule as the Oracle-typed ones above,
     * each forwarding its value and column form to the inner method of the same name.
     */
    public final void updateString(String s,String s1) throws SQLException{
    inner.updateString(s,s1);
    }

    public final void updateString(int i,String s) throws SQLException{
    inner.updateString(i,s);
    }

    public final void updateDate(int i,Date date) throws SQLException{
    inner.updateDate(i,date);
    }

    public final void updateDate(String s,Date date) throws SQLException{
    inner.updateDate(s,date);
    }

    public final void updateTime(String s,Time time) throws SQLException{
    inner.updateTime(s,time);
    }

    public final void updateTime(int i,Time time) throws SQLException{
    inner.updateTime(i,time);
    }

    public final void updateTimestamp(String s,Timestamp timestamp) throws SQLException{
    inner.updateTimestamp(s,timestamp);
    }

    public final void updateTimestamp(int i,Timestamp timestamp) throws SQLException{
    inner.updateTimestamp(i,timestamp);
    }

    /**
     * Stream updates come in three forms, with no length, an int length or a long length, and each
     * is forwarded to the matching overload so the driver reads the stream the way the caller
     * asked.
     */
    public final void updateAsciiStream(int i,InputStream inputStream) throws SQLException{
    inner.updateAsciiStream(i,inputStream);
    }

    public final void updateAsciiStream(String s,InputStream inputStream) throws SQLException{
    inner.updateAsciiStream(s,inputStream);
    }

    public final void updateAsciiStream(int i,InputStream inputStream,long l) throws SQLException{
    inner.updateAsciiStream(i,inputStream,l);
    }

    public final void updateAsciiStream(String s,InputStream inputStream,int i) throws SQLException{
    inner.updateAsciiStream(s,inputStream,i);
    }

    public final void updateAsciiStream(int i,InputStream inputStream,int i1) throws SQLException{
    inner.updateAsciiStream(i,inputStream,i1);
    }

    public final void updateAsciiStream(String s,InputStream inputStream,long l) throws SQLException{
    inner.updateAsciiStream(s,inputStream,l);
    }

    public final void updateBinaryStream(String s,InputStream inputStream) throws SQLException{
    inner.updateBinaryStream(s,inputStream);
    }

    public final void updateBinaryStream(String s,InputStream inputStream,long l) throws SQLException{
    inner.updateBinaryStream(s,inputStream,l);
    }

    public final void updateBinaryStream(int i,InputStream inputStream) throws SQLException{
    inner.updateBinaryStream(i,inputStream);
    }

    public final void updateBinaryStream(int i,InputStream inputStream,int i1) throws SQLException{
    inner.updateBinaryStream(i,inputStream,i1);
    }

    public final void updateBinaryStream(String s,InputStream inputStream,int i) throws SQLException{
    inner.updateBinaryStream(s,inputStream,i);
    }

    public final void updateBinaryStream(int i,InputStream inputStream,long l) throws SQLException{
    inner.updateBinaryStream(i,inputStream,l);
    }

    public final void updateCharacterStream(String s,Reader reader,long l) throws SQLException{
    inner.updateCharacterStream(s,reader,l);
    }

    public final void updateCharacterStream(int i,Reader reader,int i1) throws SQLException{
    inner.updateCharacterStream(i,reader,i1);
    }

    public final void updateCharacterStream(String s,Reader reader,int i) throws SQLException{
    inner.updateCharacterStream(s,reader,i);
    }

    public final void updateCharacterStream(int i,Reader reader) throws SQLException{
    inner.updateCharacterStream(i,reader);
    }

    public final void updateCharacterStream(String s,Reader reader) throws SQLException{
    inner.updateCharacterStream(s,reader);
    }

    public final void updateCharacterStream(int i,Reader reader,long l) throws SQLException{
    inner.updateCharacterStream(i,reader,l);
    }

    /**
     * The SQLType forms let the caller name the target type; the final int is passed on as the
     * scale or length the driver applies for that type.
     */
    public final void updateObject(String s,Object o,SQLType sqlType,int i) throws SQLException{
    inner.updateObject(s,o,sqlType,i);
    }

    public final void updateObject(int i,Object o,SQLType sqlType,int i1) throws SQLException{
    inner.updateObject(i,o,sqlType,i1);
    }

    public final void updateObject(String s,Object o,SQLType sqlType) throws SQLException{
    inner.updateObject(s,o,sqlType);
    }

    public final void updateObject(int i,Object o,SQLType sqlType) throws SQLException{
    inner.updateObject(i,o,sqlType);
    }

    public final void updateObject(String s,Object o) throws SQLException{
    inner.updateObject(s,o);
    }

    public final void updateObject(String s,Object o,int i) throws SQLException{
    inner.updateObject(s,o,i);
    }

    public final void updateObject(int i,Object o,int i1) throws SQLException{
    inner.updateObject(i,o,i1);
    }

    public final void updateObject(int i,Object o) throws SQLException{
    inner.updateObject(i,o);
    }

    /**
     * Under JDBC insertRow() needs the cursor on the insert row, reached through
     * moveToInsertRow(), with the required columns staged by update calls first.
     */
    public final void insertRow() throws SQLException{
    inner.insertRow();
    }

    /**
     * Writes the values staged on the current row through the inner result set; the cursor must be
     * on a real row, not the insert row.
     */
    public final void updateRow() throws SQLException{
    inner.updateRow();
    }

    /**
     * Deletes the current row in the inner result set and the database; rowDeleted() then reports
     * the outcome as the driver sees it.
     */
    public final void deleteRow() throws SQLException{
    inner.deleteRow();
    }

    /**
     * Under JDBC, refreshing a row after staging updates but before updateRow() loses those staged
     * values, since the row is reloaded from the database.
     */
    public final void refreshRow() throws SQLException{
    inner.refreshRow();
    }

    /**
     * Drops values staged on the current row; calling it after updateRow() has nothing left to
     * undo.
     */
    public final void cancelRowUpdates() throws SQLException{
    inner.cancelRowUpdates();
    }

    /**
     * Moves the inner cursor to its insert row, remembering the previous position so
     * moveToCurrentRow() can return to it.
     */
    public final void moveToInsertRow() throws SQLException{
    inner.moveToInsertRow();
    }

    /**
     * Returns from the insert row to the remembered position; this jump is not reported to
     * TraceSQL either.
     */
    public final void moveToCurrentRow() throws SQLException{
    inner.moveToCurrentRow();
    }

    /**
     * Answers from the inner result set, so the Statement returned is the one the driver links to
     * its result set.
     */
    public final Statement getStatement() throws SQLException{
        return inner.getStatement();
    }

    public final Blob getBlob(String s) throws SQLException{
        return inner.getBlob(s);
    }

    public final Blob getBlob(int i) throws SQLException{
        return inner.getBlob(i);
    }

    public final Clob getClob(int i) throws SQLException{
        return inner.getClob(i);
    }

    public final Clob getClob(String s) throws SQLException{
        return inner.getClob(s);
    }

    public final void updateRef(String s,Ref ref) throws SQLException{
    inner.updateRef(s,ref);
    }

    public final void updateRef(int i,Ref ref) throws SQLException{
    inner.updateRef(i,ref);
    }

    public final void updateBlob(String s,Blob blob) throws SQLException{
    inner.updateBlob(s,blob);
    }

    public final void updateBlob(int i,Blob blob) throws SQLException{
    inner.updateBlob(i,blob);
    }

    /**
     * Blob updates from a stream mirror the binary stream forms: with or without a long length,
     * for both column forms.
     */
    public final void updateBlob(int i,InputStream inputStream,long l) throws SQLException{
    inner.updateBlob(i,inputStream,l);
    }

    public final void updateBlob(String s,InputStream inputStream,long l) throws SQLException{
    inner.updateBlob(s,inputStream,l);
    }

    public final void updateBlob(String s,InputStream inputStream) throws SQLException{
    inner.updateBlob(s,inputStream);
    }

    public final void updateBlob(int i,InputStream inputStream) throws SQLException{
    inner.updateBlob(i,inputStream);
    }

    public final void updateClob(String s,Clob clob) throws SQLException{
    inner.updateClob(s,clob);
    }

    public final void updateClob(String s,Reader reader,long l) throws SQLException{
    inner.updateClob(s,reader,l);
    }

    public final void updateClob(int i,Reader reader,long l) throws SQLException{
    inner.updateClob(i,reader,l);
    }

    public final void updateClob(int i,Reader reader) throws SQLException{
    inner.updateClob(i,reader);
    }

    public final void updateClob(String s,Reader reader) throws SQLException{
    inner.updateClob(s,reader);
    }

    public final void updateClob(int i,Clob clob) throws SQLException{
    inner.updateClob(i,clob);
    }

    public final void updateArray(String s,Array array) throws SQLException{
    inner.updateArray(s,array);
    }

    public final void updateArray(int i,Array array) throws SQLException{
    inner.updateArray(i,array);
    }

    /**
     * JDBC RowId, separate from the Oracle ROWID getters above; each forwards to its own inner
     * method.
     */
    public final RowId getRowId(String s) throws SQLException{
        return inner.getRowId(s);
    }

    public final RowId getRowId(int i) throws SQLException{
        return inner.getRowId(i);
    }

    public final void updateRowId(int i,RowId rowId) throws SQLException{
    inner.updateRowId(i,rowId);
    }

    public final void updateRowId(String s,RowId rowId) throws SQLException{
    inner.updateRowId(s,rowId);
    }

    /**
     * Holdability, like the other settings, is read from the inner result set.
     */
    public final int getHoldability() throws SQLException{
        return inner.getHoldability();
    }

    /**
     * Reads the inner result set's state; after close() here completes normally it reflects that
     * inner.close() has run.
     */
    public final boolean isClosed() throws SQLException{
        return inner.isClosed();
    }

    public final void updateNString(String s,String s1) throws SQLException{
    inner.updateNString(s,s1);
    }

    public final void updateNString(int i,String s) throws SQLException{
    inner.updateNString(i,s);
    }

    public final void updateNClob(int i,Reader reader,long l) throws SQLException{
    inner.updateNClob(i,reader,l);
    }

    public final void updateNClob(String s,Reader reader,long l) throws SQLException{
    inner.updateNClob(s,reader,l);
    }

    public final void updateNClob(String s,Reader reader) throws SQLException{
    inner.updateNClob(s,reader);
    }

    public final void updateNClob(String s,NClob nClob) throws SQLException{
    inner.updateNClob(s,nClob);
    }

    public final void updateNClob(int i,NClob nClob) throws SQLException{
    inner.updateNClob(i,nClob);
    }

    public final void updateNClob(int i,Reader reader) throws SQLException{
    inner.updateNClob(i,reader);
    }

    /**
     * National-character getters and updaters forward to the inner methods of the same names, so
     * character-set handling is the driver's.
     */
    public final NClob getNClob(String s) throws SQLException{
        return inner.getNClob(s);
    }

    public final NClob getNClob(int i) throws SQLException{
        return inner.getNClob(i);
    }

    public final SQLXML getSQLXML(int i) throws SQLException{
        return inner.getSQLXML(i);
    }

    public final SQLXML getSQLXML(String s) throws SQLException{
        return inner.getSQLXML(s);
    }

    public final void updateSQLXML(int i,SQLXML sqlxml) throws SQLException{
    inner.updateSQLXML(i,sqlxml);
    }

    public final void updateSQLXML(String s,SQLXML sqlxml) throws SQLException{
    inner.updateSQLXML(s,sqlxml);
    }

    /**
     * Returns the column as a Java String through the driver's national-character path.
     */
    public final String getNString(String s) throws SQLException{
        return inner.getNString(s);
    }

    public final String getNString(int i) throws SQLException{
        return inner.getNString(i);
    }

    public final Reader getNCharacterStream(int i) throws SQLException{
        return inner.getNCharacterStream(i);
    }

    public final Reader getNCharacterStream(String s) throws SQLException{
        return inner.getNCharacterStream(s);
    }

    public final void updateNCharacterStream(String s,Reader reader,long l) throws SQLException{
    inner.updateNCharacterStream(s,reader,l);
    }

    public final void updateNCharacterStream(int i,Reader reader,long l) throws SQLException{
    inner.updateNCharacterStream(i,reader,l);
    }

    public final void updateNCharacterStream(String s,Reader reader) throws SQLException{
    inner.updateNCharacterStream(s,reader);
    }

    public final void updateNCharacterStream(int i,Reader reader) throws SQLException{
    inner.updateNCharacterStream(i,reader);
    }

    /**
     * The plain string getter likewise leaves SQL NULL handling to the driver, which under JDBC
     * returns null for a NULL column.
     */
    public final String getString(String s) throws SQLException{
        return inner.getString(s);
    }

    public final String getString(int i) throws SQLException{
        return inner.getString(i);
    }

    /**
     * Calendar forms of getTime behave like those of getTimestamp: the calendar's time zone is
     * used by the driver when building the value.
     */
    public final Time getTime(String s,Calendar calendar) throws SQLException{
        return inner.getTime(s,calendar);
    }

    public final Time getTime(int i) throws SQLException{
        return inner.getTime(i);
    }

    public final Time getTime(String s) throws SQLException{
        return inner.getTime(s);
    }

    public final Time getTime(int i,Calendar calendar) throws SQLException{
        return inner.getTime(i,calendar);
    }

    /**
     * Jumps to the last row without tracing; on an empty result set it returns false under JDBC.
     */
    public final boolean last() throws SQLException{
        return inner.last();
    }

    /**
     * Date getters return java.sql.Date built by the driver, distinct from the Oracle DATE getters
     * above.
     */
    public final Date getDate(int i) throws SQLException{
        return inner.getDate(i);
    }

    public final Date getDate(String s) throws SQLException{
        return inner.getDate(s);
    }

    public final Date getDate(String s,Calendar calendar) throws SQLException{
        return inner.getDate(s,calendar);
    }

    public final Date getDate(int i,Calendar calendar) throws SQLException{
        return inner.getDate(i,calendar);
    }

    /**
     * Unwrapping is answered by the inner result set, so this wrapper never returns itself; asking
     * for its own class goes to the driver.
     */
    public final Object unwrap(Class aClass) throws SQLException{
        return inner.unwrap(aClass);
    }

    /**
     * Also forwarded, so the answer describes the inner result set's wrapping, not this class's.
     */
    public final boolean isWrapperFor(Class aClass) throws SQLException{
        return inner.isWrapperFor(aClass);
    }
}
