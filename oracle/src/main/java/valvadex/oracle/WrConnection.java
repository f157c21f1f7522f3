/*
 * Presents a driver-supplied Oracle connection as an OracleConnection of its own. Nearly every
 * call goes straight to the connection held in inner, and whatever inner returns or throws is
 * handed back. There are three exceptions: createStatement(), prepareStatement(String) and
 * prepareCall(String). When the matching flag on conf is set, each asks inner for the statement
 * and returns it inside WrStatement, WrPreparedStatement or WrCallableStatement, passing this
 * object as the connection. Every other overload, including the keyed and result-set-typed ones,
 * returns the driver's object as is, and all session, transaction and cache state lives in inner.
 */
package valvadex.oracle;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import oracle.jdbc.LogicalTransactionId;
import oracle.jdbc.LogicalTransactionIdEventListener;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleOCIFailover;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.OracleShardingKey;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQNotificationRegistration;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.pool.OracleConnectionCacheCallback;
import oracle.sql.ARRAY;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.TypeDescriptor;

import valvadex.agent.Configure;

public class WrConnection implements OracleConnection {

	/**
	 * Settings object obtained once per instance when it is built, with package access so other
	 * classes in valvadex.oracle can reach it. Its wrapper_*_enabled flags are read on every
	 * statement-creating call rather than copied, so a change to those flags on this object
	 * affects only statements created after the change.
	 */
	Configure conf = Configure.getInstance();
	/**
	 * The driver connection that receives every call. It is private and assigned only in the
	 * constructor, so closing, aborting or cancelling through this object always acts on that same
	 * connection for the rest of its life.
	 */
	private OracleConnection inner;

	/**
	 * Stores the given connection without checking it; if null is passed, construction still
	 * succeeds and the first forwarded call fails with a NullPointerException.
	 */
	public WrConnection(OracleConnection inner) {
		this.inner = inner;
	}

	/**
	 * Forwards the shutdown mode unchanged. Like every forwarding method here, any SQLException
	 * from the driver reaches the caller without being caught or wrapped.
	 */
	public final void shutdown(OracleConnection.DatabaseShutdownMode datashutdownmode) throws SQLException {
		this.inner.shutdown(datashutdownmode);
	}

	public final Object getDescriptor(String sqlName) {
		return this.inner.getDescriptor(sqlName);
	}

	public final Properties getProperties() {
		return this.inner.getProperties();
	}

	public final void enqueue(String queueName, AQEnqueueOptions aqenqueueoptions, AQMessage aqmessage) throws SQLException {
		this.inner.enqueue(queueName, aqenqueueoptions, aqmessage);
	}

	/**
	 * Both close overloads pass their option or properties straight through. This object keeps no
	 * closed flag of its own, so isClosed afterwards reports whatever inner reports.
	 */
	public final void close(int option) throws SQLException {
		this.inner.close(option);
	}

	public final void close(Properties properties) throws SQLException {
		this.inner.close(properties);
	}

	/**
	 * Returns the driver's own answer to the no-argument unwrap, not this object, so a caller that
	 * unwraps reaches past this layer to whatever the driver exposes.
	 */
	public final OracleConnection unwrap() {
		return this.inner.unwrap();
	}

	/**
	 * The raw EnumSet from the interface signature is passed on untouched; this class does not
	 * inspect the commit options, so any checking happens in inner.
	 */
	public final void commit(EnumSet enumset) throws SQLException {
		this.inner.commit(enumset);
	}

	public final void archive(int mode, int sequence, String text) throws SQLException {
		this.inner.archive(mode, sequence, text);
	}

	public final void openProxySession(int type, Properties properties) throws SQLException {
		this.inner.openProxySession(type, properties);
	}

	public final boolean getAutoClose() throws SQLException {
		return this.inner.getAutoClose();
	}

	public final int getDefaultExecuteBatch() {
		return this.inner.getDefaultExecuteBatch();
	}

	public final int getDefaultRowPrefetch() {
		return this.inner.getDefaultRowPrefetch();
	}

	public final String[] getEndToEndMetrics() throws SQLException {
		return this.inner.getEndToEndMetrics();
	}

	public final short getEndToEndECIDSequenceNumber() throws SQLException {
		return this.inner.getEndToEndECIDSequenceNumber();
	}

	public final boolean getIncludeSynonyms() {
		return this.inner.getIncludeSynonyms();
	}

	public final boolean getRestrictGetTables() {
		return this.inner.getRestrictGetTables();
	}

	public final Object getJavaObject(String sqlName) throws SQLException {
		return this.inner.getJavaObject(sqlName);
	}

	public final boolean getRemarksReporting() {
		return this.inner.getRemarksReporting();
	}

	public final String getSQLType(Object object) throws SQLException {
		return this.inner.getSQLType(object);
	}

	public final int getStmtCacheSize() {
		return this.inner.getStmtCacheSize();
	}

	public final short getStructAttrCsId() throws SQLException {
		return this.inner.getStructAttrCsId();
	}

	public final String getUserName() throws SQLException {
		return this.inner.getUserName();
	}

	public final String getCurrentSchema() throws SQLException {
		return this.inner.getCurrentSchema();
	}

	public final boolean getUsingXAFlag() {
		return this.inner.getUsingXAFlag();
	}

	public final boolean getXAErrorFlag() {
		return this.inner.getXAErrorFlag();
	}

	/**
	 * Both ping overloads return the driver's result unchanged; the timeout, when given, is
	 * neither checked nor converted here.
	 */
	public final int pingDatabase(int timeout) throws SQLException {
		return this.inner.pingDatabase(timeout);
	}

	public final int pingDatabase() throws SQLException {
		return this.inner.pingDatabase();
	}

	public final void putDescriptor(String sqlName, Object descriptor) throws SQLException {
		this.inner.putDescriptor(sqlName, descriptor);
	}

	public final void registerSQLType(String sqlName, Class javaClass) throws SQLException {
		this.inner.registerSQLType(sqlName, javaClass);
	}

	public final void registerSQLType(String sqlName, String javaClassName) throws SQLException {
		this.inner.registerSQLType(sqlName, javaClassName);
	}

	public final void setAutoClose(boolean autoClose) throws SQLException {
		this.inner.setAutoClose(autoClose);
	}

	/**
	 * Batch and prefetch defaults are stored on inner, so statements obtained later, wrapped or
	 * not, are created by a connection that already holds those settings.
	 */
	public final void setDefaultExecuteBatch(int batch) throws SQLException {
		this.inner.setDefaultExecuteBatch(batch);
	}

	public final void setDefaultRowPrefetch(int rowPrefetch) throws SQLException {
		this.inner.setDefaultRowPrefetch(rowPrefetch);
	}

	public final void setEndToEndMetrics(String metrics[], short sequenceNumber) throws SQLException {
		this.inner.setEndToEndMetrics(metrics, sequenceNumber);
	}

	public final void setIncludeSynonyms(boolean includeSynonyms) {
		this.inner.setIncludeSynonyms(includeSynonyms);
	}

	public final void setRemarksReporting(boolean reportRemarks) {
		this.inner.setRemarksReporting(reportRemarks);
	}

	public final void setRestrictGetTables(boolean restrict) {
		this.inner.setRestrictGetTables(restrict);
	}

	/**
	 * The two-argument form passes clearMetaData through. The one-argument form and
	 * setStatementCacheSize below each call their own driver method, so this class does not route
	 * one onto another.
	 */
	public final void setStmtCacheSize(int size, boolean clearMetaData) throws SQLException {
		this.inner.setStmtCacheSize(size, clearMetaData);
	}

	public final void setStmtCacheSize(int size) throws SQLException {
		this.inner.setStmtCacheSize(size);
	}

	public final void setStatementCacheSize(int size) throws SQLException {
		this.inner.setStatementCacheSize(size);
	}

	public final int getStatementCacheSize() throws SQLException {
		return this.inner.getStatementCacheSize();
	}

	/**
	 * This class keeps no statement cache of its own; the implicit and explicit switches and both
	 * purge calls act only on whatever caching inner performs.
	 */
	public final void setImplicitCachingEnabled(boolean enabled) throws SQLException {
		this.inner.setImplicitCachingEnabled(enabled);
	}

	public final boolean getImplicitCachingEnabled() throws SQLException {
		return this.inner.getImplicitCachingEnabled();
	}

	public final void setExplicitCachingEnabled(boolean enabled) throws SQLException {
		this.inner.setExplicitCachingEnabled(enabled);
	}

	public final boolean getExplicitCachingEnabled() throws SQLException {
		return this.inner.getExplicitCachingEnabled();
	}

	public final void purgeImplicitCache() throws SQLException {
		this.inner.purgeImplicitCache();
	}

	public final void purgeExplicitCache() throws SQLException {
		this.inner.purgeExplicitCache();
	}

	/**
	 * Keyed lookups return the driver's statement directly and are never wrapped, whatever the
	 * conf flags say.
	 */
	public final PreparedStatement getStatementWithKey(String key) throws SQLException {
		return this.inner.getStatementWithKey(key);
	}

	public final CallableStatement getCallWithKey(String key) throws SQLException {
		return this.inner.getCallWithKey(key);
	}

	public final void setUsingXAFlag(boolean value) {
		this.inner.setUsingXAFlag(value);
	}

	public final void setXAErrorFlag(boolean value) {
		this.inner.setXAErrorFlag(value);
	}

	public final void startup(OracleConnection.DatabaseStartupMode databaseStartupMode, String pfileName)
			throws SQLException {
		this.inner.startup(databaseStartupMode, pfileName);
	}

	public final void startup(OracleConnection.DatabaseStartupMode databaseStartupMode) throws SQLException {
		this.inner.startup(databaseStartupMode);
	}

	public final void startup(String startupString, int mode) throws SQLException {
		this.inner.startup(startupString, mode);
	}

	/**
	 * Like the keyed lookups above, this path ignores wrapper_pstmt_enabled. A statement obtained
	 * by key is a driver statement even when prepareStatement(String) would wrap.
	 */
	public final PreparedStatement prepareStatementWithKey(String key) throws SQLException {
		
		return this.inner.prepareStatementWithKey(key);
	}

	/**
	 * Keyed callable statements likewise bypass wrapper_cstmt_enabled and come back exactly as
	 * inner returns them.
	 */
	public final CallableStatement prepareCallWithKey(String key) throws SQLException {
		
		return this.inner.prepareCallWithKey(key);
	}

	public final void setCreateStatementAsRefCursor(boolean value) {
		this.inner.setCreateStatementAsRefCursor(value);
	}

	public final boolean getCreateStatementAsRefCursor() {
		return this.inner.getCreateStatementAsRefCursor();
	}

	public final void setSessionTimeZone(String regionName) throws SQLException {
		this.inner.setSessionTimeZone(regionName);
	}

	public final String getSessionTimeZone() {
		return this.inner.getSessionTimeZone();
	}

	public final String getSessionTimeZoneOffset() throws SQLException {
		return this.inner.getSessionTimeZoneOffset();
	}

	/**
	 * Returns whatever the driver reports as its underlying connection. That object is reached
	 * without going through this class, so statements created on it are not wrapped by this class.
	 */
	public final Connection _getPC() {
		return this.inner._getPC();
	}

	public final boolean isLogicalConnection() {
		return this.inner.isLogicalConnection();
	}

	public final void registerTAFCallback(OracleOCIFailover oracleocifailover, Object context) throws SQLException {
		this.inner.registerTAFCallback(oracleocifailover, context);
	}

	/**
	 * Passes the given connection to inner. The constructor does not make this call, so nothing in
	 * this class registers itself with inner.
	 */
	public final void setWrapper(OracleConnection oracleconnection) {
		this.inner.setWrapper(oracleconnection);
	}

	/**
	 * Exposes the driver's internal connection type. Callers holding it work below this layer and
	 * bypass the conf checks on statement creation.
	 */
	public final oracle.jdbc.internal.OracleConnection physicalConnectionWithin() {
		return this.inner.physicalConnectionWithin();
	}

	/**
	 * Savepoint objects come from inner and are handed back to it unchanged by oracleRollback and
	 * oracleReleaseSavepoint, so they remain driver savepoints throughout.
	 */
	public final OracleSavepoint oracleSetSavepoint() throws SQLException {
		return this.inner.oracleSetSavepoint();
	}

	public final OracleSavepoint oracleSetSavepoint(String name) throws SQLException {
		return this.inner.oracleSetSavepoint(name);
	}

	public final void oracleRollback(OracleSavepoint oraclesavepoint) throws SQLException {
		this.inner.oracleRollback(oraclesavepoint);
	}

	public final void oracleReleaseSavepoint(OracleSavepoint oraclesavepoint) throws SQLException {
		this.inner.oracleReleaseSavepoint(oraclesavepoint);
	}

	public final boolean isProxySession() {
		return this.inner.isProxySession();
	}

	/**
	 * Attributes are applied and read on inner, so getConnectionAttributes and
	 * getUnMatchedConnectionAttributes report what the driver holds after
	 * applyConnectionAttributes.
	 */
	public final void applyConnectionAttributes(Properties properties) throws SQLException {
		this.inner.applyConnectionAttributes(properties);
	}

	public final Properties getConnectionAttributes() throws SQLException {
		return this.inner.getConnectionAttributes();
	}

	public final Properties getUnMatchedConnectionAttributes() throws SQLException {
		return this.inner.getUnMatchedConnectionAttributes();
	}

	public final void registerConnectionCacheCallback(OracleConnectionCacheCallback oracleconnectioncachecallback,
			Object userObject, int callbackFlag) throws SQLException {
		this.inner.registerConnectionCacheCallback(oracleconnectioncachecallback, userObject, callbackFlag);
	}

	public final void setConnectionReleasePriority(int priority) throws SQLException {
		this.inner.setConnectionReleasePriority(priority);
	}

	public final int getConnectionReleasePriority() throws SQLException {
		return this.inner.getConnectionReleasePriority();
	}

	public final void setPlsqlWarnings(String setting) throws SQLException {
		this.inner.setPlsqlWarnings(setting);
	}

	/**
	 * The queue names, the per-queue option array and the global options are forwarded as given.
	 * This class neither checks that names and options have matching lengths nor copies either
	 * array.
	 */
	public final AQNotificationRegistration[] registerAQNotification(String names[], Properties options[],
			Properties globalOptions) throws SQLException {
		return this.inner.registerAQNotification(names, options, globalOptions);
	}

	public final void unregisterAQNotification(AQNotificationRegistration aqnotificationregistration)
			throws SQLException {
		this.inner.unregisterAQNotification(aqnotificationregistration);
	}

	/**
	 * The two dequeue overloads differ only in how the payload type is identified: by type name
	 * here and by the payloadToid bytes in the next one. Both return the driver's message
	 * unchanged.
	 */
	public final AQMessage dequeue(String queueName, AQDequeueOptions aqdequeueoptions, String typeName) throws SQLException {
		return this.inner.dequeue(queueName, aqdequeueoptions, typeName);
	}

	public final AQMessage dequeue(String queueName, AQDequeueOptions aqdequeueoptions, byte payloadToid[]) throws SQLException {
		return this.inner.dequeue(queueName, aqdequeueoptions, payloadToid);
	}

	/**
	 * Change-notification registrations come from inner. The unregister overloads below take
	 * either that object or bare identifiers, and each forwards to the driver overload with the
	 * same parameter list.
	 */
	public final DatabaseChangeRegistration registerDatabaseChangeNotification(Properties properties)
			throws SQLException {
		return this.inner.registerDatabaseChangeNotification(properties);
	}

	public final DatabaseChangeRegistration getDatabaseChangeRegistration(int regId) throws SQLException {
		return this.inner.getDatabaseChangeRegistration(regId);
	}

	public final void unregisterDatabaseChangeNotification(long regId, String callback) throws SQLException {
		this.inner.unregisterDatabaseChangeNotification(regId, callback);
	}

	public final void unregisterDatabaseChangeNotification(int regId, String host, int tcpPort) throws SQLException {
		this.inner.unregisterDatabaseChangeNotification(regId, host, tcpPort);
	}

	public final void unregisterDatabaseChangeNotification(DatabaseChangeRegistration databasechangeregistration)
			throws SQLException {
		this.inner.unregisterDatabaseChangeNotification(databasechangeregistration);
	}

	public final void unregisterDatabaseChangeNotification(int regId) throws SQLException {
		this.inner.unregisterDatabaseChangeNotification(regId);
	}

	/**
	 * The create* factories build Oracle SQL values through inner, so every conversion from the
	 * given Java value, including the Calendar and ZoneId variants, follows the driver's rules
	 * rather than logic in this class.
	 */
	public final ARRAY createARRAY(String typeName, Object elements) throws SQLException {
		return this.inner.createARRAY(typeName, elements);
	}

	public final Array createOracleArray(String typeName, Object elements) throws SQLException {
		return this.inner.createOracleArray(typeName, elements);
	}

	public final BINARY_DOUBLE createBINARY_DOUBLE(double value) throws SQLException {
		return this.inner.createBINARY_DOUBLE(value);
	}

	public final BINARY_FLOAT createBINARY_FLOAT(float value) throws SQLException {
		return this.inner.createBINARY_FLOAT(value);
	}

	/**
	 * Each createDATE overload maps one-to-one onto the driver overload with the same parameters;
	 * passing a Calendar selects the calendar-taking variant, and no zone handling is done here.
	 */
	public final DATE createDATE(Time time, Calendar calendar) throws SQLException {
		return this.inner.createDATE(time, calendar);
	}

	public final DATE createDATE(Timestamp timestamp, Calendar calendar) throws SQLException {
		return this.inner.createDATE(timestamp, calendar);
	}

	public final DATE createDATE(String value) throws SQLException {
		return this.inner.createDATE(value);
	}

	public final DATE createDATE(Date date) throws SQLException {
		return this.inner.createDATE(date);
	}

	public final DATE createDATE(Time time) throws SQLException {
		return this.inner.createDATE(time);
	}

	public final DATE createDATE(Timestamp timestamp) throws SQLException {
		return this.inner.createDATE(timestamp);
	}

	public final DATE createDATE(Date date, Calendar calendar) throws SQLException {
		return this.inner.createDATE(date, calendar);
	}

	public final INTERVALDS createINTERVALDS(String value) throws SQLException {
		return this.inner.createINTERVALDS(value);
	}

	public final INTERVALYM createINTERVALYM(String value) throws SQLException {
		return this.inner.createINTERVALYM(value);
	}

	/**
	 * Each numeric overload, from boolean through BigInteger and the string-with-scale form, is
	 * forwarded by exact parameter type. Java overload resolution at the call site decides which
	 * driver conversion runs: createNUMBER(5) reaches the int variant and createNUMBER(5L) the
	 * long one.
	 */
	public final NUMBER createNUMBER(double value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(BigDecimal bigdecimal) throws SQLException {
		return this.inner.createNUMBER(bigdecimal);
	}

	public final NUMBER createNUMBER(BigInteger biginteger) throws SQLException {
		return this.inner.createNUMBER(biginteger);
	}

	public final NUMBER createNUMBER(String value, int scale) throws SQLException {
		return this.inner.createNUMBER(value, scale);
	}

	public final NUMBER createNUMBER(long value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(boolean value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(byte value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(short value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(int value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final NUMBER createNUMBER(float value) throws SQLException {
		return this.inner.createNUMBER(value);
	}

	public final TIMESTAMP createTIMESTAMP(Timestamp timestamp) throws SQLException {
		return this.inner.createTIMESTAMP(timestamp);
	}

	public final TIMESTAMP createTIMESTAMP(String value) throws SQLException {
		return this.inner.createTIMESTAMP(value);
	}

	public final TIMESTAMP createTIMESTAMP(Timestamp timestamp, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMP(timestamp, calendar);
	}

	public final TIMESTAMP createTIMESTAMP(Date date) throws SQLException {
		return this.inner.createTIMESTAMP(date);
	}

	public final TIMESTAMP createTIMESTAMP(DATE date) throws SQLException {
		return this.inner.createTIMESTAMP(date);
	}

	public final TIMESTAMP createTIMESTAMP(Time time) throws SQLException {
		return this.inner.createTIMESTAMP(time);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(String value) throws SQLException {
		return this.inner.createTIMESTAMPTZ(value);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(String value, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPTZ(value, calendar);
	}

	/**
	 * This is the only factory here that takes a ZoneId; the others carry zone information, when
	 * they have any, in a Calendar.
	 */
	public final TIMESTAMPTZ createTIMESTAMPTZ(Timestamp timestamp, ZoneId zoneid) throws SQLException {
		return this.inner.createTIMESTAMPTZ(timestamp, zoneid);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(DATE date) throws SQLException {
		return this.inner.createTIMESTAMPTZ(date);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Timestamp timestamp, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPTZ(timestamp, calendar);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Date date) throws SQLException {
		return this.inner.createTIMESTAMPTZ(date);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Date date, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPTZ(date, calendar);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Time time) throws SQLException {
		return this.inner.createTIMESTAMPTZ(time);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Timestamp timestamp) throws SQLException {
		return this.inner.createTIMESTAMPTZ(timestamp);
	}

	public final TIMESTAMPTZ createTIMESTAMPTZ(Time time, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPTZ(time, calendar);
	}

	public final TIMESTAMPLTZ createTIMESTAMPLTZ(String value, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPLTZ(value, calendar);
	}

	public final TIMESTAMPLTZ createTIMESTAMPLTZ(DATE date, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPLTZ(date, calendar);
	}

	public final TIMESTAMPLTZ createTIMESTAMPLTZ(Date date, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPLTZ(date, calendar);
	}

	public final TIMESTAMPLTZ createTIMESTAMPLTZ(Time time, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPLTZ(time, calendar);
	}

	public final TIMESTAMPLTZ createTIMESTAMPLTZ(Timestamp timestamp, Calendar calendar) throws SQLException {
		return this.inner.createTIMESTAMPLTZ(timestamp, calendar);
	}

	/**
	 * Cancellation is requested on inner only. A WrStatement or other wrapper created earlier
	 * holds its own driver statement and is not notified by this class.
	 */
	public final void cancel() throws SQLException {
		this.inner.cancel();
	}

	public final TypeDescriptor[] getAllTypeDescriptorsInCurrentSchema() throws SQLException {
		return this.inner.getAllTypeDescriptorsInCurrentSchema();
	}

	public final TypeDescriptor[] getTypeDescriptorsFromListInCurrentSchema(String typeNames[]) throws SQLException {
		return this.inner.getTypeDescriptorsFromListInCurrentSchema(typeNames);
	}

	public final TypeDescriptor[] getTypeDescriptorsFromList(String schemaAndTypeNamePairs[][]) throws SQLException {
		return this.inner.getTypeDescriptorsFromList(schemaAndTypeNamePairs);
	}

	public final String getDataIntegrityAlgorithmName() throws SQLException {
		return this.inner.getDataIntegrityAlgorithmName();
	}

	public final String getEncryptionAlgorithmName() throws SQLException {
		return this.inner.getEncryptionAlgorithmName();
	}

	public final String getAuthenticationAdaptorName() throws SQLException {
		return this.inner.getAuthenticationAdaptorName();
	}

	/**
	 * Reports inner's usability directly, since this object has no separate state that could make
	 * it unusable.
	 */
	public final boolean isUsable() {
		return this.inner.isUsable();
	}

	/**
	 * The default time zone is stored on inner; the getter below reads it back from there.
	 */
	public final void setDefaultTimeZone(TimeZone timezone) throws SQLException {
		this.inner.setDefaultTimeZone(timezone);
	}

	public final TimeZone getDefaultTimeZone() throws SQLException {
		return this.inner.getDefaultTimeZone();
	}

	public final void setApplicationContext(String namespace, String attribute, String value) throws SQLException {
		this.inner.setApplicationContext(namespace, attribute, value);
	}

	public final void clearAllApplicationContext(String namespace) throws SQLException {
		this.inner.clearAllApplicationContext(namespace);
	}

	public final void addLogicalTransactionIdEventListener(LogicalTransactionIdEventListener logicaltransactionideventlistener)
			throws SQLException {
		this.inner.addLogicalTransactionIdEventListener(logicaltransactionideventlistener);
	}

	public final void addLogicalTransactionIdEventListener(LogicalTransactionIdEventListener logicaltransactionideventlistener, Executor executor) throws SQLException {
		this.inner.addLogicalTransactionIdEventListener(logicaltransactionideventlistener, executor);
	}

	public final void removeLogicalTransactionIdEventListener(LogicalTransactionIdEventListener logicaltransactionideventlistener)
			throws SQLException {
		this.inner.removeLogicalTransactionIdEventListener(logicaltransactionideventlistener);
	}

	public final LogicalTransactionId getLogicalTransactionId() throws SQLException {
		return this.inner.getLogicalTransactionId();
	}

	public final boolean isDRCPEnabled() throws SQLException {
		return this.inner.isDRCPEnabled();
	}

	public final boolean isDRCPMultitagEnabled() throws SQLException {
		return this.inner.isDRCPMultitagEnabled();
	}

	public final String getDRCPReturnTag() throws SQLException {
		return this.inner.getDRCPReturnTag();
	}

	public final String getDRCPPLSQLCallbackName() throws SQLException {
		return this.inner.getDRCPPLSQLCallbackName();
	}

	/**
	 * Attach, detach and the DRCP queries around them all go to inner. The tag passed to
	 * detachServerConnection reaches the driver exactly as the caller supplies it.
	 */
	public final boolean attachServerConnection() throws SQLException {
		return this.inner.attachServerConnection();
	}

	public final void detachServerConnection(String tag) throws SQLException {
		this.inner.detachServerConnection(tag);
	}

	public final boolean needToPurgeStatementCache() throws SQLException {
		return this.inner.needToPurgeStatementCache();
	}

	public final OracleConnection.DRCPState getDRCPState() throws SQLException {
		return this.inner.getDRCPState();
	}

	/**
	 * beginRequest and endRequest mark request boundaries on inner only. This class does nothing
	 * at those points, so it resets no per-request state of its own.
	 */
	public final void beginRequest() throws SQLException {
		this.inner.beginRequest();
	}

	public final void endRequest() throws SQLException {
		this.inner.endRequest();
	}

	/**
	 * Returns inner's verdict unchanged; both keys and the timeout are passed through without
	 * conversion.
	 */
	public final boolean setShardingKeyIfValid(OracleShardingKey shardingKey, OracleShardingKey superShardingKey, int timeout) throws SQLException {
		return this.inner.setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
	}

	public final void setShardingKey(OracleShardingKey shardingKey, OracleShardingKey superShardingKey)
			throws SQLException {
		this.inner.setShardingKey(shardingKey, superShardingKey);
	}

	/**
	 * The no-argument abort and abort(Executor) further down both act on inner directly.
	 * Afterwards every forwarded call meets the aborted driver connection.
	 */
	public final void abort() throws SQLException {
		this.inner.abort();
	}

	public final void setReadOnly(boolean readOnly) throws SQLException {
		this.inner.setReadOnly(readOnly);
	}

	/**
	 * Closing forwards to inner only. Statements previously returned inside WrStatement,
	 * WrPreparedStatement or WrCallableStatement are not tracked here, so this class closes none
	 * of them itself.
	 */
	public final void close() throws SQLException {
		this.inner.close();
	}

	public final boolean isReadOnly() throws SQLException {
		return this.inner.isReadOnly();
	}

	public final void commit() throws SQLException {
		this.inner.commit();
	}

	/**
	 * Only this no-argument overload can return a WrStatement. The driver statement is created
	 * first, then cast to OracleStatement and handed to the wrapper together with this object,
	 * with no SQL, since a plain statement gets its SQL at execute time.
	 */
	public final Statement createStatement() throws SQLException {
		// The flag is read from conf at each call. With it false, this method behaves like the
		// other overloads and returns inner's statement.
		if (conf.wrapper_stmt_enabled)
			return new WrStatement(this, (OracleStatement) inner.createStatement());
		else
			return this.inner.createStatement();
	}

	/**
	 * The result-set type, concurrency and holdability variants are never wrapped, regardless of
	 * wrapper_stmt_enabled. For example, createStatement(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY)
	 * returns the driver statement even when createStatement() would wrap.
	 */
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.inner.createStatement(resultSetType, resultSetConcurrency);
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Likewise unwrapped; only the single-string overload consults wrapper_pstmt_enabled.
	 */
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * With wrapper_pstmt_enabled set, the driver statement is prepared first and cast to
	 * OraclePreparedStatement. It is then wrapped with this object and the same sql string, so the
	 * wrapper receives the text the statement was prepared from.
	 */
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		if (conf.wrapper_pstmt_enabled)
			return new WrPreparedStatement(this, (OraclePreparedStatement) inner.prepareStatement(sql), sql);
		else
			return this.inner.prepareStatement(sql);
	}

	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return this.inner.prepareStatement(sql, autoGeneratedKeys);
	}

	public final PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
		return this.inner.prepareStatement(sql, columnNames);
	}

	public final PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
		return this.inner.prepareStatement(sql, columnIndexes);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Mirrors prepareStatement(String): only this single-argument overload can wrap, and the typed
	 * overloads above never do.
	 */
	public final CallableStatement prepareCall(String sql) throws SQLException {
		// When set, the driver call is prepared first, cast to OracleCallableStatement and wrapped
		// with this object and the sql text. When clear, the driver's statement is returned
		// untouched.
		if (conf.wrapper_cstmt_enabled)
			return new WrCallableStatement(this, (OracleCallableStatement) inner.prepareCall(sql), sql);
		else
			return this.inner.prepareCall(sql);
	}

	public final String nativeSQL(String sql) throws SQLException {
		return this.inner.nativeSQL(sql);
	}

	/**
	 * Auto-commit, commit and rollback all act on inner's transaction. A wrapped statement holds a
	 * statement created by inner, so its work belongs to that same transaction.
	 */
	public final void setAutoCommit(boolean autoCommit) throws SQLException {
		this.inner.setAutoCommit(autoCommit);
	}

	public final boolean getAutoCommit() throws SQLException {
		return this.inner.getAutoCommit();
	}

	/**
	 * The savepoint is forwarded without unwrapping or checking its type, so it must be one inner
	 * accepts.
	 */
	public final void rollback(Savepoint savepoint) throws SQLException {
		this.inner.rollback(savepoint);
	}

	public final void rollback() throws SQLException {
		this.inner.rollback();
	}

	public final boolean isClosed() throws SQLException {
		return this.inner.isClosed();
	}

	/**
	 * Metadata comes straight from inner and is not wrapped.
	 */
	public final DatabaseMetaData getMetaData() throws SQLException {
		return this.inner.getMetaData();
	}

	public final void setCatalog(String catalog) throws SQLException {
		this.inner.setCatalog(catalog);
	}

	public final String getCatalog() throws SQLException {
		return this.inner.getCatalog();
	}

	public final void setTransactionIsolation(int level) throws SQLException {
		this.inner.setTransactionIsolation(level);
	}

	public final int getTransactionIsolation() throws SQLException {
		return this.inner.getTransactionIsolation();
	}

	public final SQLWarning getWarnings() throws SQLException {
		return this.inner.getWarnings();
	}

	public final void clearWarnings() throws SQLException {
		this.inner.clearWarnings();
	}

	/**
	 * Raw Map types come from the interface signature; this class passes the map in and returns it
	 * without copying.
	 */
	public final Map getTypeMap() throws SQLException {
		return this.inner.getTypeMap();
	}

	public final void setTypeMap(Map map) throws SQLException {
		this.inner.setTypeMap(map);
	}

	public final void setHoldability(int holdability) throws SQLException {
		this.inner.setHoldability(holdability);
	}

	public final int getHoldability() throws SQLException {
		return this.inner.getHoldability();
	}

	public final Savepoint setSavepoint() throws SQLException {
		return this.inner.setSavepoint();
	}

	public final Savepoint setSavepoint(String name) throws SQLException {
		return this.inner.setSavepoint(name);
	}

	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		this.inner.releaseSavepoint(savepoint);
	}

	public final Clob createClob() throws SQLException {
		return this.inner.createClob();
	}

	public final Blob createBlob() throws SQLException {
		return this.inner.createBlob();
	}

	public final NClob createNClob() throws SQLException {
		return this.inner.createNClob();
	}

	public final SQLXML createSQLXML() throws SQLException {
		return this.inner.createSQLXML();
	}

	/**
	 * Both setClientInfo overloads declare only SQLClientInfoException, matching the interface,
	 * and pass the driver's exception through.
	 */
	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		this.inner.setClientInfo(name, value);
	}

	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.inner.setClientInfo(properties);
	}

	public final Properties getClientInfo() throws SQLException {
		return this.inner.getClientInfo();
	}

	public final String getClientInfo(String name) throws SQLException {
		return this.inner.getClientInfo(name);
	}

	public final Array createArrayOf(String typeName, Object elements[]) throws SQLException {
		return this.inner.createArrayOf(typeName, elements);
	}

	public final Struct createStruct(String typeName, Object attributes[]) throws SQLException {
		return this.inner.createStruct(typeName, attributes);
	}

	public final void setSchema(String schema) throws SQLException {
		this.inner.setSchema(schema);
	}

	public final String getSchema() throws SQLException {
		return this.inner.getSchema();
	}

	/**
	 * The executor and millisecond value go to inner unchanged; getNetworkTimeout below reads the
	 * value back from there.
	 */
	public final void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		this.inner.setNetworkTimeout(executor, milliseconds);
	}

	public final int getNetworkTimeout() throws SQLException {
		return this.inner.getNetworkTimeout();
	}

	public final void abort(Executor executor) throws SQLException {
		this.inner.abort(executor);
	}

	public final boolean isValid(int timeout) throws SQLException {
		return this.inner.isValid(timeout);
	}

	/**
	 * Delegates entirely to inner, so the answer concerns the driver connection and its own chain.
	 * This class does not test iface against WrConnection or its interfaces before asking.
	 */
	public final Object unwrap(Class iface) throws SQLException {
		return this.inner.unwrap(iface);
	}

	/**
	 * Also answers from inner, so isWrapperFor and unwrap(Class) give answers about the same
	 * object for any iface.
	 */
	public final boolean isWrapperFor(Class iface) throws SQLException {
		return this.inner.isWrapperFor(iface);
	}

}
