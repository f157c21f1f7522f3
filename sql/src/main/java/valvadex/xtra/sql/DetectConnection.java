/*
 * Wraps a JDBC Connection so the agent can watch how it is handed out and closed, and passes
 * almost every call straight to the inner connection. The constructor records the inner
 * connection's identity hash on the current trace context. It checks a static identity-to-thread
 * map to report a connection that is wrapped again on another thread, and builds a leak record
 * stamped with the dbc value, service and time. close() runs that bookkeeping once: it clears the
 * map entry, optionally adds a profile message and zeroes the context's identity. Tracing
 * statement wrappers come back only from the no-argument createStatement and the single-argument
 * prepareStatement and prepareCall, and only when the wrapper option is on.
 */
package valvadex.xtra.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.LeakErrorData;
import valvadex.agent.util.LeakableObject;
import valvadex.error.CONNECTION_DUP_ALLOC;
import valvadex.error.CONNECTION_NOT_CLOSE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntLongLinkedMap;

public class DetectConnection implements Connection {

	/**
	 * Options are read from this shared instance each time they are used, not copied at
	 * construction.
	 */
	private static Configure conf = Configure.getInstance();
	/**
	 * Leak record built in the constructor and closed by close(); being final, each wrapper owns
	 * exactly one.
	 */
	private final LeakableObject object;
	private Connection inner;
	/**
	 * Service hash of the trace context active at construction; stays 0 when there was none.
	 */
	private int service;
	private Step[] steps;
	/**
	 * identityHashCode of the inner connection, not of this wrapper, so two wrappers around one
	 * inner connection share a key in conToThread and in ctx.jdbc_identity.
	 */
	private int identity;
	/**
	 * Makes the bookkeeping in close() run once; isClosed() ignores it and asks the inner
	 * connection instead.
	 */
	private boolean isClosed = false;
	private int dbc;
	
	/**
	 * Static map, shared by every wrapper, from a connection's identity hash to the id of the
	 * thread that wrapped it, capped at 5000 entries; close() removes the entry when duplicate
	 * detection is on.
	 */
	static IntLongLinkedMap conToThread = new IntLongLinkedMap().setMax(5000);
	public DetectConnection(Connection inner, int dbc) {
		this.inner = inner;
		this.dbc = dbc;
		this.identity = System.identityHashCode(inner);
		// Trace context of the calling thread; when it is null, service stays 0 and no identity,
		// txid or profile message is recorded.
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			this.service = ctx.service_hash;
			ctx.jdbc_identity = this.identity;
		}
		if (conf.dbc_dup_event_enabled) {
			long thread = Thread.currentThread().getId();
			// put returns the thread previously stored for this identity, and 0 is taken as no
			// earlier owner. Example: thread 7 wraps connection X and does not close it, then
			// thread 9 wraps X; put returns 7, which is neither 0 nor 9, so the event fires. If
			// thread 7 wraps X again, old equals thread and nothing is reported.
			long old = conToThread.put(identity, thread);
			if (old != 0L && old != thread) {
				// The report is queued on AsyncRunner rather than handled inline; the last flag
				// decides whether a full stack is kept.
				LeakErrorData m = new LeakErrorData(new CONNECTION_DUP_ALLOC("Connection allocated to multi-threads"), dbc, service, this.steps,
						conf.dbc_dup_event_fullstack_enabled);
				// Transaction id and time are attached only when txid tracing is on and a context
				// exists.
				if (conf.trace_dbc_leak_txid_enabled && ctx!=null) {
					m.txid = ctx.txid;
					m.time = DateUtil.now();
				}
				AsyncRunner.getInstance().add(m);
				// Also leaves a message step in the current transaction's profile, timed by the
				// context's elapsed time; the text is registered under its hash so the hash can be
				// resolved back to it.
				if (ctx != null) {
					MessageStep p = new MessageStep();
					p.start_time = ctx.getElapsedTime();
					p.hash = HashUtil.hash("Connection allocated to multi-threads");
					DataTextAgent.MESSAGE.add(p.hash, "Connection allocated to multi-threads");
					ctx.profile.add(p);
				}
			}
		}
		// With full stacks on, a new error object is built for each connection; otherwise the
		// shared CONNECTION_NOT_CLOSE.instance is reused.
		if(conf.trace_dbc_leak_fullstack_enabled){
			this.object = new LeakableObject(new CONNECTION_NOT_CLOSE("connection leak detected"), dbc, service, DateUtil.now(), this.steps, true);
		}
		else{
			this.object = new LeakableObject(CONNECTION_NOT_CLOSE.instance, dbc, service, DateUtil.now(), this.steps, false);
		}
		// Stamps the leak record's error with the txid and time under the same conditions as the
		// duplicate report.
		if (conf.trace_dbc_leak_txid_enabled && ctx!=null) {
			object.error.txid = ctx.txid;
			object.error.time = DateUtil.now();
		}
	}

	public final void setReadOnly(boolean readOnly) throws SQLException {
		this.inner.setReadOnly(readOnly);
	}

	/**
	 * The inner connection and the leak record are closed on every call, before the isClosed
	 * guard, so a repeated close() still reaches the driver, while map removal, the profile
	 * message and the identity reset happen once. An SQLException is rethrown; any other Throwable
	 * ends the method quietly and skips the remaining steps.
	 */
	public final void close() throws SQLException {
		try {
			inner.close();
			this.object.close();
			if (isClosed)
				return;
			isClosed = true;
			if (conf.dbc_dup_event_enabled) {
				// Removing the entry lets this connection be wrapped later on another thread
				// without a duplicate report.
				conToThread.remove(identity);
			}
			// This is the context of the thread calling close, which need not be the one that
			// opened the connection.
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return;
			if (conf.profile_dbc_close) {
				MessageStep p = new MessageStep();
				p.start_time = ctx.getElapsedTime();
				p.hash = HashUtil.hash("Close Connection");
				DataTextAgent.MESSAGE.add(p.hash, "Close Connection");
				ctx.profile.add(p);
			}
			// Clears the identity set by the constructor; it is reached only when a context
			// exists, after the optional profile message.
			ctx.jdbc_identity = 0;
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
		}
	}

	public final boolean isReadOnly() throws SQLException {
		return this.inner.isReadOnly();
	}

	/**
	 * Only this no-argument overload can return a WrStatement; the typed overloads below return
	 * the driver's statement untraced.
	 */
	public final Statement createStatement() throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrStatement(this, this.inner.createStatement());
		else
			return this.inner.createStatement();
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.inner.createStatement(resultSetType, resultSetConcurrency);
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return this.inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * @Override
	 */
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Like every prepareStatement overload except prepareStatement(String), this returns the
		// driver's statement unwrapped.
		return this.inner.prepareStatement(sql, autoGeneratedKeys);
	}

	/**
	 * @Override
	 */
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * @Override
	 */
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * @Override
	 */
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return this.inner.prepareStatement(sql, columnIndexes);
	}

	/**
	 * @Override
	 */
	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return this.inner.prepareStatement(sql, columnNames);
	}

	/**
	 * A wrapped statement gets this connection and the SQL text; with the option off, the driver's
	 * statement is returned as is.
	 */
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrPreparedStatement(this, this.inner.prepareStatement(sql), sql);
		else
		return this.inner.prepareStatement(sql);
	}

	/**
	 * Same rule as prepareStatement(String): only this one-argument form is wrapped.
	 */
	public final CallableStatement prepareCall(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled)
			return new WrCallableStatement(this, this.inner.prepareCall(sql), sql);
		else
		return this.inner.prepareCall(sql);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final String nativeSQL(String sql) throws SQLException {
		return this.inner.nativeSQL(sql);
	}

	public final void setAutoCommit(boolean auto) throws SQLException {
		this.inner.setAutoCommit(auto);
	}

	public final boolean getAutoCommit() throws SQLException {
		return this.inner.getAutoCommit();
	}

	public final void commit() throws SQLException {
		this.inner.commit();
	}

	public final void rollback(Savepoint savepoint) throws SQLException {
		this.inner.rollback(savepoint);
	}

	public final void rollback() throws SQLException {
		this.inner.rollback();
	}

	/**
	 * Reports the inner connection's state, not the isClosed field, so it is true once the driver
	 * has closed even if close() here was never called.
	 */
	public final boolean isClosed() throws SQLException {
		return this.inner.isClosed();
	}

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

	public final Map getTypeMap() throws SQLException {
		return this.inner.getTypeMap();
	}

	/**
	 * Delegates fully, so both unwrap and isWrapperFor answer for the driver's connection and
	 * never match this wrapper class.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.inner.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.inner.isWrapperFor(iface);
	}

	public void setTypeMap(java.util.Map<String, java.lang.Class<?>> map) throws SQLException {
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

	public final boolean isValid(int timeout) throws SQLException {
		return this.inner.isValid(timeout);
	}

	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.inner.setClientInfo(properties);
	}

	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		this.inner.setClientInfo(name, value);
	}

	public final Properties getClientInfo() throws SQLException {
		return this.inner.getClientInfo();
	}

	public final String getClientInfo(String name) throws SQLException {
		return this.inner.getClientInfo(name);
	}

	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return this.inner.createArrayOf(typeName, elements);
	}

	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return this.inner.createStruct(typeName, attributes);
	}

	/**
	 * @Override
	 */
	public void setSchema(String schema) throws SQLException {
		this.inner.setSchema(schema);
	}

	/**
	 * @Override
	 */
	public String getSchema() throws SQLException {
		return this.inner.getSchema();
	}

	/**
	 * @Override
	 */
	public void abort(Executor executor) throws SQLException {
		this.inner.abort(executor);
	}

	/**
	 * @Override
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		this.inner.setNetworkTimeout(executor, milliseconds);
	}

	/**
	 * @Override
	 */
	public int getNetworkTimeout() throws SQLException {
		return this.inner.getNetworkTimeout();
	}
	
	/**
	 * Returns the inner connection's text, so logs show the same string for the wrapper and the
	 * raw connection.
	 */
	public String toString(){
		return inner.toString();
	}
}
