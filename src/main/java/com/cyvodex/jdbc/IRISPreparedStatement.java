package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class IRISPreparedStatement extends IRISStatement implements
		PreparedStatement {

	// ********* Constructors ***********

	IRISPreparedStatement(com.cyvodex.jdbc.IRISConnection conn,
			int rst, int rsc, String sql, String agk) throws SQLException {
		super(conn, rst, rsc, agk);
		this.prepare(sql);
	}

	// ********* End Constructor ***********

	IRISPreparedStatement(com.cyvodex.jdbc.IRISConnection conn,
			int rst, String sql, int stmtType, long paramCount)
			throws SQLException {
		// stmtType is an ordinal of StatementType, so it must follow that enum's declaration order.
		super(conn, rst, ResultSet.CONCUR_READ_ONLY, null);
		this.prepare(sql, IRISStatement.StatementType.values()[stmtType],
				paramCount);
	}

	// ********* Constructor ***********
	IRISPreparedStatement(com.cyvodex.jdbc.IRISConnection conn)
			throws SQLException {
		super(conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				null);
	}

	// ********* End Constructor ***********

	// ********* public synchronized ResultSet executeQuery() ***********
	/**
	 * Runs the prepared SQL query.
	 * <p>
	 * This method accepts no arguments.
	 * 
	 * @throws SQLException
	 *             If the server cannot complete the query or if the parameters
	 *             bound do not match those defined in the prepared query.
	 * 
	 */
	public synchronized ResultSet executeQuery() throws SQLException {
		if (this.closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}
		if ((this.connection == null) || (this.connection.isClosed())) {
			throw new SQLException("Connection not open.", "08003");
		}
		this.genericExecuteCalled = false;
		this.Query();
		// If result sets are still pending, the column info for the current one is read from the
		// reply before it is returned.
		if (this.multipleResultSets && !this.mrsDone) {
			this.columnInfo(this.input.wire);
		}
		// -1 means this execution has no update count.
		this.updateCnt = -1;
		return this.myResultSet;
	}

	// ********* End public synchronized ResultSet executeQuery() ***********

	// ********* public ResultSet executeQuery(String sql) ***********
	/**
	 * Not allowed on a PreparedStatement.
	 * 
	 * @throws SQLException
	 *             This method is not allowed on a PreparedStatement.
	 * 
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("executeQuery(String sql) form not allowed.",
				"S1000");
	}

	// ********* End public ResultSet executeQuery(String sql) ***********

	// ********* synchronized void Query() ***********
	synchronized void Query() throws SQLException {
		this.fetchDone = false;
		// A cancel of an earlier run does not cut this one short.
		this.canceled = false;

		if ((this.statementType != StatementType.QUERY)
				&& (this.statementType != StatementType.PREPARED_CALL_QUERY)
				&& (this.statementType != StatementType.DIRECT_CALL_QUERY)
				&& (statementType != StatementType.SQL_DIALECT)) {
			throw new SQLException("executeQuery called with a non-query.",
					"24000", 24000);
		}

		if (this.execParams != null) {
			this.bindExecParameters();
		}

		this.validateParameters();
		this.createResultSet();

		// Callable statements and prepared call queries go through storedProcedureQuery. SQL
		// dialect statements go through the multiple-result-set path. Neither sends the execute
		// message here.
		if (((!(this instanceof IRISCallableStatement)) && (this.statementType != StatementType.PREPARED_CALL_QUERY))) {
			if (statementType == StatementType.SQL_DIALECT) {
				this.executeMultipleResultSets(false);
				return;
			}
			// The lock on messageCount keeps each request and its reply together, so other
			// statements on the same connection cannot interleave on the wire.
			synchronized (this.connection.messageCount) {
				// Scroll-insensitive result sets use the static cursor execute message. All others
				// use the plain prepared query execute.
				if (this.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
					this.output.wire.writeHeader(this.serverCursorNumber,
							IRISConnection.EXECUTE_STATIC_CURSOR);
				} else {
					this.output.wire.writeHeader(this.serverCursorNumber,
							IRISConnection.PREPARED_QUERY_EXECUTE);
				}
				this.writeParameters(this.output.wire);
				this.output.wire.set(this.queryTimeout);
				this.output.wire.set(this.maxRows);
				this.output.send(this.connection.messageCount.getCount());
				handleError504(this.input.readMessage(this, 2, 504));
			}
			return;
		}

		storedProcedureQuery();

	}

	// ********* End synchronized void Query() ***********

	// ********* public synchronized int executeUpdate() ***********
	public synchronized int executeUpdate() throws SQLException {
		if (this.multipleResultSets) {
			throw new SQLException(
					"execute() must be used to retrieve multiple result sets.",
					"08003");
		}
		if (this.closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}
		if ((this.connection == null) || (this.connection.isClosed())) {
			throw new SQLException("Connection not open.", "08003");
		}
		this.genericExecuteCalled = false;
		this.Update();
		// The single update count is read only outside a batch. With pending sets, executeBatch
		// reads one count per set.
		if (this.parameterSets == 0) {
			updateCnt = input.wire.getInt();
		}

		if (this.statementType == IRISStatement.StatementType.STMT_USE)
			this.connection.resetConnection(false);
		return updateCnt;
	}

	// ********* End public synchronized int executeUpdate() ***********

	// ********* public synchronized int executeUpdate(String sql) ***********
	public synchronized int executeUpdate(String sql) throws SQLException {
		throw new SQLException("executeUpdate(String sql) form not allowed.",
				"S1000");
	}

	// ********* End public synchronized int executeUpdate(String sql) ***********

	// ********* synchronized void Update() ***********
	synchronized void Update() throws SQLException {
		if ((this.statementType != StatementType.QUERY)
				&& (this.statementType != StatementType.PREPARED_CALL_QUERY)) {
			if (this.execParams != null) {
				this.bindExecParameters();
			}

			validateParameters();

			if (statementType == StatementType.SQL_DIALECT) {
				this.executeMultipleResultSets(false);
				return;
			}

			if (((this instanceof IRISCallableStatement))
					|| (this.statementType == StatementType.PREPARED_CALL_UPDATE)
					|| (this.statementType == StatementType.DIRECT_CALL_UPDATE)) {
				this.storedProcedureUpdate();

				return;
			}
			synchronized (this.connection.messageCount) {
				this.output.wire.writeHeader(this.serverCursorNumber,
						IRISConnection.PREPARED_UPDATE_EXECUTE);
				int messageCount;
				// If writing fast-insert values fails, the partly built list is discarded and the
				// cursor released before rethrowing. Otherwise the next message would carry stale
				// data and the cursor would stay held.
				if (statementFeatureOption == FLAG_SHARDED_INSERT) {
					try {
						messageCount = writeFastInsertParameters(output.wire);
					} catch (SQLException ex) {
						output.wire.clearList();
						connection.cachedPrepares
								.markAsNotBeingExecuted(serverCursorNumber,
										this);
						throw ex;
					}
				} else
					messageCount = writePSUpdateParameters(this.output.wire);

				// A writer result of -1 means it chose no message count, so the connection's next
				// count is used.
				if (messageCount != -1)
					this.output.send(messageCount);
				else
					this.output.send(this.connection.messageCount.getCount());

				// For STMT_USE, the cached prepares are dropped before the reply is read. After
				// success, the connection is reset as well.
				if (statementType == IRISStatement.StatementType.STMT_USE)
					this.connection.cachedPrepares.clear();

				try {
					// On a 404 reply, the batch status is restarted for every set with fill 1 and
					// fast insert is turned off for this statement before update404 takes over.
					if (this.input.readMessage(this, 0, 504) == 404) {

						if (this.bus != null) {
							this.bus.init(this.parameterSets, 1);
							statementFeatureOption = 0;
						}
						update404();
						return;
					}
				} catch (Exception ex) {
					this.connection.cachedPrepares.markAsNotBeingExecuted(
							serverCursorNumber, this);
					throw ex;
				}
				if (autoGeneratedKeyColumn == null)
					this.connection.cachedPrepares
							.markAsNotBeingExecuted(
									serverCursorNumber, this);
				else
					this.connection.cachedPrepares
							.markAsBeingExecuted(serverCursorNumber,
									this);
			}
		} else {
			throw new SQLException("executeUpdate called with a query.",
					"24000", 24000);
		}
	}

	// ********* End synchronized void Update() ***********

	// ********* synchronized int writePSUpdateParameters(BufferWrite wire)
	// ***********
	synchronized int writePSUpdateParameters(BufferWrite wire)
			throws SQLException {
		// If this PreparedStatement object has not had parameters
		// passed to it, force it to run once.
		int messageCount = -1;
		int sets = this.parameterSets;
		// When no batch is pending, one set is still sent, so a plain execute runs once.
		if (this.parameterSets == 0) {
			sets = 1;
		}

		// Wire layout: key column, a zero placeholder from protocol 42 on, set count, parameter
		// count, then the values set by set in parameter order.
		wire.set(this.autoGeneratedKeyColumn);

		// placeholder
		if (connection.protocolVersion >= 42)
			wire.set(0);

		wire.set(sets);
		wire.set(this.parameters.size());
		for (int j = 0; j < sets; j++) {
			for (int i = 0; i < this.parameters.size(); i++) {
				Parameter par = this.parameters.get(i);
				// The type check sees only the first set's value for each parameter.
				checkDataType(par.type, par.values.get(0));
				// A replaced literal has one value, reused for every set. A default parameter is
				// sent as undefined.
				if (par.mode == Parameter.ParameterMode.REPLACED_LITERAL) {
					wire.setParameter(par.values.get(0), par.type);
				} else if (par.mode == Parameter.ParameterMode.DEFAULT_PARAMETER) {
					wire.setUndefined();
				} else if ((par.extras == null)
						|| (j >= par.extras.size())
						|| (par.extras.get(j) == null)) {
					// Stream values go through sendStream. When the statement has no stream
					// parameters, values go through the overload that may write straight to the
					// output stream, and the message count it returns is passed back to the
					// caller.
					if (par.values.get(j) instanceof StreamWrapper) {
						wire.setParameter(sendStream(i, (StreamWrapper) par.values.get(j)), par.type);
					} else if (!hasStreamParameters) {
						messageCount = wire.setParameter(output.outputStream, connection, messageCount, par.values.get(j), par.type);
					} else
						wire.setParameter(par.values.get(j), par.type);
				} else
					wire.setParameter(par.values.get(j), par.extras.get(j),
							par.type);
			}
		}

		return messageCount;
	}

	// ********* End synchronized int writePSUpdateParameters(BufferWrite wire)
	// ***********

	// ********* private void checkDataType(int iServerType, Object value) throws
	// SQLException ***********
	private void checkDataType(int iServerType, Object value)
			throws SQLException {
		// Null passes every check. Types not listed here are not checked.
		if (null == value) {
			return;
		}
		switch (iServerType) {
		// Date and time targets, and 1091 to 1093, reject BigDecimal, byte arrays and boxed
		// numbers.
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case 1091:
		case 1092:
		case 1093:

			if (value instanceof BigDecimal) {
				throw new SQLException("Unsupported type conversion for  "
						+ "BigDecimal", "S1000");
			}

			if (value instanceof byte[]) {
				throw new SQLException("Unsupported type conversion of "
						+ "Byte Array ", "S1000");
			}

			if ((value instanceof Byte) || (value instanceof Short)
					|| (value instanceof Float) || (value instanceof Long)
					|| (value instanceof Integer) || (value instanceof Double)) {
				throw new SQLException("Unsupported type conversion", "S1000");
			}
			break;
		// Numeric, boolean and character targets reject only byte arrays.
		case Types.BIT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.TINYINT:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.SMALLINT:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.CHAR:

			if (value instanceof byte[]) {
				throw new SQLException("Unsupported type conversion of "
						+ "Byte Array ", "S1000");
			}
			break;
		// Binary, array and LOB targets reject boxed numbers and date/time values.
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.ARRAY:
		case Types.BLOB:
		case Types.CLOB:

			if ((value instanceof Byte) || (value instanceof Short)
					|| (value instanceof Float) || (value instanceof Long)
					|| (value instanceof Integer) || (value instanceof Date)
					|| (value instanceof Time) || (value instanceof Timestamp)
					|| (value instanceof Double)) {
				throw new SQLException("Unsupported type conversion", "S1000");
			}
		}

	}

	// ********* End private void checkDataType(int iServerType, Object value)
	// throws SQLException ***********

	// **************** public void setNull(int i, int jdbcType) **************
	public void setNull(int i, int jdbcType) throws SQLException {
		this.setGeneric(i, null);
	}

	// **************** End public void setNull(int i, int jdbcType) **************

	// **************** public void setBoolean(int i, boolean x)
	// **************
	public void setBoolean(int i, boolean x) throws SQLException {
		this.setGeneric(i, (x ? Boolean.TRUE : Boolean.FALSE));
	}

	// **************** End public void setBoolean(int i, boolean x)
	// **************

	// **************** public void setByte(int i, byte x)
	// **************
	public void setByte(int i, byte x) throws SQLException {
		this.setGeneric(i, Short.valueOf(x));
	}

	// **************** End public void setByte(int i, byte x)
	// **************

	// **************** public void setShort(int i, short x)
	// **************
	public void setShort(int i, short x) throws SQLException {
		this.setGeneric(i, Short.valueOf(x));
	}

	// **************** End public void setShort(int i, short x)
	// **************

	// **************** public void setInt(int i, int x)
	// **************
	public void setInt(int i, int x) throws SQLException {
		this.setGeneric(i, Integer.valueOf(x));
	}

	// **************** End public void setInt(int i, int x)
	// **************

	// **************** public void setLong(int i, long x)
	// **************
	public void setLong(int i, long x) throws SQLException {
		this.setGeneric(i, Long.valueOf(x));
	}

	// **************** End public void setLong(int i, long x)
	// **************

	// **************** public void setFloat(int i, float x)
	// **************
	public void setFloat(int i, float x) throws SQLException {
		this.setGeneric(i, Float.valueOf(x));
	}

	// **************** End public void setFloat(int i, float x)
	// **************

	// **************** public void setDouble(int i, double x)
	// **************
	public void setDouble(int i, double x) throws SQLException {
		this.setGeneric(i, Double.valueOf(x));
	}

	// **************** End public void setDouble(int i, double x)
	// **************

	// **************** public void setBigDecimal(int i, BigDecimal x)
	// **************
	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		this.setGeneric(i, x);
	}

	// **************** End public void setBigDecimal(int i, BigDecimal x)
	// **************

	// **************** public void setString(int i, String x) **************
	public void setString(int i, String x) throws SQLException {
		this.setGeneric(i, x);
	}

	// **************** End public void setString(int i, String x)
	// **************

	// **************** public void setBytes(int i, byte[] x) **************
	public void setBytes(int i, byte[] x) throws SQLException {
		// byte[] cannot be bound to a LONGVARCHAR parameter.
		if (this.getUserParameterType(i) == Types.LONGVARCHAR) {
			throw new SQLException(
					"Unsupported type conversion: byte[] to java.sql.Types.LONGVARCHAR.",
					"S1000");
		}

		if (this.getUserParameterType(i) == Types.LONGVARBINARY) {
			if (x == null) {
				this.setGeneric(i, x);
				return;
			}
			// For LONGVARBINARY, arrays over 10000 bytes are sent as a stream. Null and shorter
			// arrays bind directly.
			if (x.length > 10000) {
				this.setBinaryStream(i, new ByteArrayInputStream(x), x.length);
				return;
			}
			this.setGeneric(i, x);
			return;
		}

		this.setGeneric(i, x);
	}

	// **************** End public void setBytes(int i, byte[] x)
	// **************

	// **************** public void setDate(int i, Date x) **************
	public void setDate(int i, Date x) throws SQLException {
		this.setGeneric(i, x);
	}

	// **************** End public void setDate(int i, Date x)
	// **************

	// **************** public void setTime(int i, Time x) **************
	public void setTime(int i, Time x) throws SQLException {
		this.setGeneric(i, x);
	}

	// **************** End public void setTime(int i, Time x)
	// **************

	// **************** public void setTimestamp(int i, Timestamp x)
	// **************
	public void setTimestamp(int i, Timestamp x) throws SQLException {
		this.setGeneric(i, x);
	}

	// **************** End public void setTimestamp(int i, Timestamp x)
	// **************

	// **************** public void setAsciiStream(int i, InputStream x, int)
	// **************
	public void setAsciiStream(int i, InputStream x, int length)
			throws SQLException {
		if (x == null) {
			this.setGeneric(i, x);
			return;
		}
		// The start of the stream is marked when the stream supports it. A length of -1 means
		// unknown.
		if (x.markSupported()) {
			x.mark(0);
		}
		this.setGeneric(i, new StreamWrapper(x, 0, length));
	}

	// **************** End public void setAsciiStream(int i, InputStream x,
	// int) **************

	// **************** public void setUnicodeStream(int i, InputStream x, int)
	// **************
	public void setUnicodeStream(int i, InputStream x, int length)
			throws SQLException {
		throw new SQLException("This api is no longer supported.", "S1000");
	}

	// **************** End public void setUnicodeStream(int i, InputStream x,
	// int) **************

	// **************** public void setBinaryStream(int i, InputStream x, int)
	// **************
	public void setBinaryStream(int i, InputStream x, int length)
			throws SQLException {
		if (x == null) {
			this.setGeneric(i, x);
			return;
		}
		// The null check comes first, so null can still be bound to a LONGVARCHAR parameter.
		if (this.getUserParameterType(i) == Types.LONGVARCHAR) {
			throw new SQLException(
					"Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
					"S1000");
		}
		if (x.markSupported()) {
			x.mark(0);
		}
		this.setGeneric(i, new StreamWrapper(x, 1, length));
	}

	// **************** End public void setBinaryStream(int i, InputStream x,
	// int) **************

	// ********* public synchronized void clearParameters() ***********
	public synchronized void clearParameters() throws SQLException {
		// Parameters are cleared only when no batch is pending. Bound values of queued sets are
		// kept.
		if (this.parameterSets < 1) {
			for (int i = 0; i < this.parameters.size(); i++) {
				this.unbindParameter(i);
			}
			this.parameterSets = 0;
		}
	}

	// ********* End public synchronized void clearParameters() ***********

	// ********* public void setObject(int i, Object x, int)
	// ***********
	public void setObject(int i, Object x, int targetJdbcType)
			throws SQLException {
		this.setObject(i, x);
	}

	// ********* End public void setObject(int i, Object x, int)
	// ***********

	// ********* public void setObject(int i, Object x, int, int) ***********
	public void setObject(int i, Object x, int targetJdbcType, int scale)
			throws SQLException {
		if (x == null) {
			this.setGeneric(i, null);

			return;
		}
		// Only NUMERIC (2) and DECIMAL (3) pass the scale on. For other targets, the type and
		// scale are not used.
		if ((targetJdbcType == Types.NUMERIC) || (targetJdbcType == Types.DECIMAL)) {
			this.setGeneric(i, x, Integer.valueOf(scale));
		} else {
			this.setObject(i, x);
		}
	}

	// ********* End public void setObject(int i, Object x, int, int)
	// ***********

	// ********* public synchronized void setObject(int i, Object x)
	// ***********
	public synchronized void setObject(int i, Object x) throws SQLException {
		if (x == null) {
			this.setGeneric(i, null);
			return;
		}
		// Only declared LONGVARCHAR (-1) and LONGVARBINARY (-4) parameters get conversions. Every
		// other type binds the object as given, except STRUCT.
		int jdbcType = this.getUserParameterType(i);
		if ((jdbcType != Types.LONGVARCHAR) && (jdbcType != Types.LONGVARBINARY)) {
			if (jdbcType == Types.STRUCT) {
				throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");
			}
			this.setGeneric(i, x);
		} else if ((x instanceof String)) {
			// Strings longer than 10000 characters and byte arrays longer than 10000 bytes go as
			// streams. For example, a 20000-byte array becomes a binary stream of length 20000.
			if (((String) x).length() > 10000) {
				this.setCharacterStream(i, new StringReader((String) x), -1);
			} else {
				this.setGeneric(i, x);
			}
		} else if ((x instanceof byte[])) {
			if (((byte[]) x).length > 10000) {
				this.setBinaryStream(i, new ByteArrayInputStream(
						(byte[]) x), ((byte[]) x).length);
			} else {
				this.setGeneric(i, x);
			}
		} else if ((x instanceof InputStream)) {
			// An InputStream is sent as ASCII only for LONGVARCHAR. For any other parameter it is
			// sent as binary.
			if (jdbcType == Types.LONGVARCHAR) {
				this.setAsciiStream(i, (InputStream) x, -1);
			} else {
				this.setBinaryStream(i, (InputStream) x, -1);
			}
		} else if ((x instanceof Reader) && (jdbcType == Types.LONGVARCHAR)) {
			this.setCharacterStream(i, (Reader) x, -1);
		} else if ((x instanceof Clob) && (jdbcType == Types.LONGVARCHAR)) {
			this.setClob(i, (Clob) x);
		} else {
			// Unsupported type conversion
			if (jdbcType == Types.LONGVARBINARY) {
				throw new SQLException(
						"Unsupported type conversion: "
								+ x.getClass().getName()
								+ " to java.sql.Types.LONGVARBINARY.",
						"S1000");
			}
			if ((!(x instanceof Integer)) && (!(x instanceof Long))
					&& (!(x instanceof Short)) && (!(x instanceof Float))
					&& (!(x instanceof Double)) && (!(x instanceof BigDecimal))
					&& (!(x instanceof Boolean)) && (!(x instanceof Date))
					&& (!(x instanceof Time)) && (!(x instanceof Timestamp))
					&& (!(x instanceof Byte))) {
				throw new SQLException("Unsupported type conversion: "
						+ x.getClass().getName() + " to java.sql.Types.LONGVARCHAR.",
						"S1000");
			}
			this.setGeneric(i, x);
		}
	}

	// ********* End public synchronized void setObject(int i, Object x)
	// ***********

	// ********* public synchronized boolean execute() ***********
	public synchronized boolean execute() throws SQLException {
		if (this.closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}
		if ((this.connection == null) || (this.connection.isClosed())) {
			throw new SQLException("Connection not open.", "08003");
		}
		this.genericExecuteCalled = true;
		// Statements with multiple result sets skip the query/update split entirely.
		if (this.multipleResultSets) {
			return this.executeMultipleResultSets(true);
		}

		if ((this.statementType == StatementType.QUERY)
				|| (statementType == StatementType.PREPARED_CALL_QUERY)) {
			this.Query();
			this.updateCnt = -1;
			return true;
		}
		this.Update();
		if (this.parameterSets == 0) {
			this.updateCnt = this.input.wire.getInt();
		}

		if (this.statementType == IRISStatement.StatementType.STMT_USE)
			this.connection.resetConnection(false);
		return false;
	}

	// ********* End public synchronized boolean execute() ***********

	// ********* public boolean execute(String sql) ***********
	public boolean execute(String sql) throws SQLException {
		throw new SQLException("execute(String sql) form not allowed.", "S1000");
	}

	// ********* End public boolean execute(String sql) ***********

	// ********* synchronized void prepare(String sql) ***********
	synchronized void prepare(String sql) throws SQLException {
		// cleanUp runs first, so a re-prepare starts without the previous statement's state.
		// preparse sets statementType and sqlText, which prepareInternal relies on.
		this.cleanUp();
		this.preparse(sql);
		this.prepareInternal();
	}

	// ********* synchronized void prepare(String sql, StatementType type, long
	// pcount) ***********
	synchronized void prepare(String sql,
			IRISStatement.StatementType type, long pcount) throws SQLException {
		this.cleanUp();
		this.preparse(sql, type, pcount);
		this.prepareInternal();
	}

	// ********* End synchronized void prepare(String sql, StatementType type,
	// long pcount) ***********

	private synchronized void prepareInternal() throws SQLException {
		// CALLWITHRESULT is rejected here. CALL is served from the cached info when possible, else
		// prepared as a stored procedure.
		if (this.statementType == IRISStatement.StatementType.CALLWITHRESULT) {
			throw new SQLException("No output parameters allowed.");
		}
		if (this.statementType == IRISStatement.StatementType.CALL) {
			if (!getCachedInfo(sqlText))
				prepareStoredProcedure();
		} else if (statementType == IRISStatement.StatementType.SQL_DIALECT) {
			prepareDialect();
		} else if ((this.statementType == IRISStatement.StatementType.DDL_ALTER_DROP)
				|| (this.statementType == IRISStatement.StatementType.DDL_OTHER)
				|| (!getCachedInfo(sqlText))) {
			// A fresh cursor number is taken for every server prepare.
			this.serverCursorNumber = connection.getServerCursorNumber();
			connection.updateCache();
			synchronized (this.connection.messageCount) {
				this.output.wire.writeHeader(this.serverCursorNumber,
						IRISConnection.PREPARE);
				this.output.wire.setSQLText(this.sqlText);
				// The extra parameter info is sent only from protocol 45 on.
				if (connection.protocolVersion >= 45)
					this.output.wire.append(this.additionalParameterInfo);
				this.output.send(this.connection.messageCount.getCount());
				try {
					this.input.readMessage(this, 0, 0);
					// With the fast option, the statement-feature data comes first in the reply,
					// then column info (queries only), then parameter info. The reads must keep
					// this order.
					if (connection.isFastOption())
						checkStatementFeature(input.wire);
					if (this.statementType == IRISStatement.StatementType.QUERY) {
						this.columnInfo(this.input.wire);
						this.parameterInfo(this.input.wire);
					} else {
						this.parameterInfo(this.input.wire);
					}
				} catch (SQLException ex) {
					// From protocol 44 on, a failed prepare offers its cursor number for reuse.
					if (connection.protocolVersion >= 44)
						connection.recycledServerCursorNumber = serverCursorNumber;
					throw ex;
				}
			}
			// Above protocol 50, caching follows addToServerCache alone. Below that, queries are
			// cached only when forward-only, and DDL statements are never cached.
			if (this.connection.connectionInfo.protocolVersion > 50) {
				if (this.addToServerCache)
					connection
							.addCachedPrepare(
									this,
									this.statementType == IRISStatement.StatementType.QUERY);
				else if (this.connection.connectionInfo.protocolVersion >= 44)
					connection.recycledServerCursorNumber = serverCursorNumber;
			} else if (this.statementType == IRISStatement.StatementType.QUERY) {
				if (this.resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY)
					this.connection.addCachedPrepare(this, true);
			} else if ((this.statementType != IRISStatement.StatementType.DDL_ALTER_DROP)
					&& (this.statementType != IRISStatement.StatementType.DDL_OTHER)) {
				connection.addCachedPrepare(this, false);
			}
		}
	}

	private synchronized void prepareDialect() throws SQLException {
		// Dialect statements always get a new cursor and are not added to the prepare cache.
		this.serverCursorNumber = connection.getServerCursorNumber();
		synchronized (this.connection.messageCount) {
			this.output.wire.writeHeader(this.serverCursorNumber,
					IRISConnection.PREPARE_DIALECT);
			this.output.wire.set(sqlDialect);
			this.output.wire.set(sqlText);
			this.output.send(this.connection.messageCount.getCount());
			this.input.readMessage(this, 0, 0);
			// The parameter list is sized from the count in the reply before the parameter data is
			// read into it.
			int parameterCount = input.wire.getInt();
			for (int i = 0; i < parameterCount; i++)
				parameters.add(new Parameter());
			readParameterData(input.wire, parameterCount, false);
			// The statement is flagged for multiple result sets, so execute takes that path.
			multipleResultSets = true;
			mrsDone = false;
		}
	}

	// ********* synchronized void setGeneric(int i, Object obj) **************
	synchronized void setGeneric(int i, Object obj) throws SQLException {
		// With exec parameters, the value goes on the exec parameter itself and takes no part in
		// batching.
		if (this.execParams != null) {
			Parameter parameter = this.getExecParam(i);
			parameter.value = obj;
			parameter.mode = Parameter.ParameterMode.INPUT;
			parameter.bound = true;
			return;
		}
		this.setGeneric(i, obj, null);
	}

	// ********* End synchronized void setGeneric(int i, Object obj)
	// **************

	// ********* void setGeneric(int i, Object obj, Object extra)
	// **************
	void setGeneric(int i, Object obj, Object extra) throws SQLException {
		if (this.execParams != null) {
			Parameter parameter = this.getExecParam(i);
			parameter.value = obj;
			parameter.mode = Parameter.ParameterMode.INPUT;
			parameter.bound = true;
			return;
		}
		synchronized (this.parameters) {
			Parameter parameter = this.parameters.getUserParameter(i);
			// The current value of parameterSets selects the batch slot being filled.
			parameter.bind(obj, extra, this.parameterSets);
		}
	}

	// ********* End void setGeneric(...) **************

	// ********* void validateParameters() **************
	void validateParameters() throws SQLException {
		// A parameter list mismatch is fatal unless parameters were bound by name.
		if (parameterListMismatchException && !parameters.hasBoundByParamName) {
			throw new SQLException("Parameter list mismatch.", "07001", 7001);
		}
		int i = 0;
		// hasReturnValue 1 or 3 reserves the first slot, which the caller never binds.
		if ((this.hasReturnValue == IGNORE_RETURN_VALUE) || (this.hasReturnValue == NULL_RETURN_VALUE)) {
			i = 1;
		}
		for (; i < this.parameters.size(); i++) {
			Parameter parameter = this.parameters.get(i);
			// An unbound parameter becomes a default when the statement has named parameters.
			// Otherwise the cursor is released and 07001 is thrown.
			if (Parameter.ParameterMode.UNKNOWN == parameter.mode) {
				if (!parameters.hasNamedParameters()) {
					connection.cachedPrepares.markAsNotBeingExecuted(
							serverCursorNumber, this);

					throw new SQLException(
							"Not all parameters bound/registered.", "07001",
							7001);
				} else
					parameter.mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
			}
		}
	}

	// ********* End void validateParameters() **************

	// ********* public synchronized void setDefault(int i)
	// **************
	public synchronized void setDefault(int i) throws SQLException {
		Parameter parameter = this.parameters.getUserParameter(i);
		parameter.mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
	}

	// ********* End public synchronized void setDefault(int i)
	// **************

	// ********* public synchronized void addBatch() **************
	public synchronized void addBatch() throws SQLException {
		if (this.closed) {
			throw new SQLException("This Statement object is closed",
					"08003");
		}
		this.parameterSets += 1;
		for (int i = 0; i < this.parameters.size(); i++) {
			Parameter parameter = this.parameters.get(i);

			if (parameter.mode == Parameter.ParameterMode.REPLACED_LITERAL)
				continue;

			// Values are bound per set. A parameter that was already rebound for this set has as
			// many values as there are sets.
			if (parameter.values.size() == this.parameterSets)
				continue;

			// A parameter left unbound since the last addBatch repeats the previous set's value
			// and its extra argument. For example, two parameters are both bound, then addBatch;
			// then only the first is rebound before the next addBatch. Its sizes become 2 and 1,
			// so the second parameter copies its first value. The first set has no earlier set to
			// copy from, so every parameter must be bound for it.
			if ((this.parameterSets != 1)
					&& (parameter.values.size() + 1 == this.parameterSets)) {
				parameter.extras
						.add(parameter.extras.get(parameter.values.size() - 1));
				parameter.values
						.add(parameter.values.get(parameter.values.size() - 1));

				continue;
			}

			// throw final error
			connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber,
					this);

			throw new SQLException(
					"Not all parameters bound for this addBatch.", "S1000");
		}
	}

	// ********* End public synchronized void addBatch() **************

	// ********* public void addBatch(String sql) **************
	public void addBatch(String sql) throws SQLException {
		throw new SQLException("addBatch(String sql) form not allowed.",
				"S1000");
	}

	// ********* public void addBatch(String sql) **************

	// ********* public void setCharacterStream(int parameterIndex, Reader
	// reader, int length) **************
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		if (reader == null) {
			this.setGeneric(parameterIndex, null);
			return;
		}
		this.setGeneric(parameterIndex, new StreamWrapper(reader, 4, length));
	}

	// ********* public void setCharacterStream(int parameterIndex, Reader
	// reader, int length) **************

	// ********** public void setBlob(int i, Blob x) *********************
	public void setBlob(int i, Blob x) throws SQLException {
		if (x == null) {
			this.setGeneric(i, null);
			return;
		}
		int jdbcType = this.getUserParameterType(i);
		// A Blob is accepted only for LONGVARBINARY (-4) parameters. Its length is narrowed to
		// int.
		if (jdbcType != Types.LONGVARBINARY) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setBinaryStream(i, x.getBinaryStream(), (int) x.length());
	}

	// ********** End public void setBlob(int i, Blob x) *********************

	// ********** public void setClob(int i, Clob x) *********************
	public void setClob(int i, Clob x) throws SQLException {
		if (x == null) {
			this.setGeneric(i, null);
			return;
		}
		int jdbcType = this.getUserParameterType(i);
		// A Clob is accepted only for LONGVARCHAR (-1) parameters. Its length is narrowed to int.
		if (jdbcType != Types.LONGVARCHAR) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setCharacterStream(i, x.getCharacterStream(), (int) x.length());
	}

	// ********** End public void setClob(int i, Clob x) *********************

	// ********* public void setRef(int i, Ref x) **************
	@Override
	public void setRef(int i, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// ********* End --- public void setRef(int i, Ref x) **************

	// ********* public void setArray(int i, Array x) **************
	@Override
	public void setArray(int i, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// ********* End --- public void setArray(int i, Array x) **************

	// ********* public synchronized ResultSetMetaData getMetaData()
	// **************
	public synchronized ResultSetMetaData getMetaData() throws SQLException {
		return new IRISResultSetMetaData(this);
	}

	// ********* End public synchronized ResultSetMetaData getMetaData()
	// **************

	// ********* public void setDate(int i, Date x, Calendar cal)
	// **************
	public void setDate(int i, Date x, Calendar cal) throws SQLException {
		setGeneric(i, x, cal);
	}

	// ********* End --- public void setDate(int i, Date x, Calendar cal)
	// **************

	// ********* public void setTime(int i, Time x, Calendar cal)
	// **************
	public void setTime(int i, Time x, Calendar cal) throws SQLException {
		setGeneric(i, x, cal);
	}

	// ********* End --- public void setTime(int i, Time x, Calendar cal)
	// **************

	// ********* public void setTimestamp(int i, Timestamp x, Calendar cal)
	// **************
	public void setTimestamp(int i, Timestamp x, Calendar cal)
			throws SQLException {
		setGeneric(i, x, cal);
	}

	// ********* End --- public void setTimestamp(int i, Timestamp x, Calendar cal)
	// **************

	/**
	 * Sets the designated parameter to SQL NULL. This version of the method
	 * <code>setNull</code> should be used for user-named types and REF type
	 * parameters. Examples of user-named types include: STRUCT, DISTINCT,
	 * JAVA_OBJECT, and named array types.
	 * 
	 * <P>
	 * <B>Note:</B> To be portable, applications must give the SQL type code and
	 * the fully-qualified SQL type name when specifying a NULL user-defined or
	 * REF parameter. In the case of a user-defined type the name is the type
	 * name of the parameter itself. For a REF parameter, the name is the type
	 * name of the referenced type.
	 * <p>
	 * Although it is intended for user-defined and Ref parameters, this method
	 * may be used to set a null parameter of any JDBC type.
	 * 
	 * @param paramIndex
	 *            the first parameter is 1, the second is 2, ...
	 * @param sqlType
	 *            a value from java.sql.Types
	 * @param typeName
	 *            the fully-qualified name of an SQL user-defined type; ignored
	 *            if the parameter is not a user-defined type or SQL REF value
	 * @exception SQLException
	 *                if the parameter cannot be set
	 */
	public void setNull(int paramIndex, int sqlType, String typeName)
			throws SQLException {
		setGeneric(paramIndex, null);
	}

	// ********* public void setNull(int paramIndex, int sqlType, String
	// typeName) **************

	/**
	 * Not supported.
	 * 
	 * @param parameterIndex
	 *            the first parameter is 1, the second is 2, ...
	 * @param x
	 *            the <code>java.net.URL</code> object to be set
	 * @exception SQLException
	 *                always, as a <code>SQLFeatureNotSupportedException</code>
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// ********* public void setURL(int parameterIndex, URL x)
	// **************

	/**
	 * 
	 * Retrieves the number, types and properties of this
	 * <code>PreparedStatement</code> object's parameters.
	 * 
	 * @exception SQLException
	 *                if a database access error occurs
	 */

	public ParameterMetaData getParameterMetaData() throws SQLException {
		// The metadata is built from the parameter list as it stands at the time of the call.
		return new IRISParameterMetaData(parameters);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		// The Unicode check runs before any binding. The N-variants otherwise behave like their
		// plain counterparts.
		checkIfUnicodeServer();
		this.setString(parameterIndex, value);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		checkIfUnicodeServer();
		this.setClob(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		checkIfUnicodeServer();
		this.setCharacterStream(parameterIndex, value, length);
	}

	public void setClob(int i, Reader reader, long length) throws SQLException {
		if (reader == null) {
			this.setGeneric(i, null);
			return;
		}
		int jdbcType = this.getUserParameterType(i);
		if (jdbcType != Types.LONGVARCHAR) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setCharacterStream(i, reader, length);
	}

	public void setBlob(int i, InputStream inputStream, long length)
			throws SQLException {
		if (inputStream == null) {
			this.setGeneric(i, null);

			return;
		}
		int jdbcType = this.getUserParameterType(i);
		if (jdbcType != Types.LONGVARBINARY) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setBinaryStream(i, inputStream, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		checkIfUnicodeServer();
		this.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		// For lengths beyond int range, available() is used instead. If it returns 0 or throws,
		// the stream is rejected.
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			} catch (Exception ignore) {
			}
			if (available != 0 && available <= Integer.MAX_VALUE) {
				length = available;
			} else {
				throw new SQLException("Stream too long: " + length);
			}
		}
		this.setAsciiStream(parameterIndex, x, (int) length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			} catch (Exception ignore) {
			}
			if (available != 0 && available <= Integer.MAX_VALUE) {
				length = available;
			} else {
				throw new SQLException("Stream too long: " + length);
			}
		}
		this.setBinaryStream(parameterIndex, x, (int) length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		// Character streams have no available() fallback. Lengths beyond int range are rejected
		// outright.
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		this.setCharacterStream(parameterIndex, reader, (int) length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		this.setAsciiStream(parameterIndex, x, -1);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		this.setBinaryStream(parameterIndex, x, -1);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		this.setCharacterStream(parameterIndex, reader, -1);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		checkIfUnicodeServer();
		this.setCharacterStream(parameterIndex, value);
	}

	public void setClob(int i, Reader reader) throws SQLException {
		if (reader == null) {
			this.setGeneric(i, null);
			return;
		}
		int jdbcType = this.getUserParameterType(i);
		if (jdbcType != Types.LONGVARCHAR) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setCharacterStream(i, reader);
	}

	public void setBlob(int i, InputStream inputStream) throws SQLException {
		if (inputStream == null) {
			this.setGeneric(i, null);

			return;
		}
		int jdbcType = this.getUserParameterType(i);
		if (jdbcType != Types.LONGVARBINARY) {
			throw new SQLException(
					"Restricted data type attribute violation.",
					"07006", 7006);
		}
		this.setBinaryStream(i, inputStream);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		checkIfUnicodeServer();
		this.setClob(parameterIndex, reader);
	}

	/**
	 * This is to check if the connected server supports unicode strings
	 * 
	 * @throws SQLException
	 *             exception thrown if the database server does not support
	 *             unicode strings
	 */
	private void checkIfUnicodeServer() throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer) {
			throw new SQLException("Not connected to Unicode server.");
		}
	}

	// **************** public int[] executeBatch() **************
	public synchronized int[] executeBatch() throws SQLException {
		if (this.closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}
		if ((this.connection == null) || (this.connection.isClosed())) {
			throw new SQLException("Connection not open.", "08003");
		}
		// An empty batch returns an empty array without contacting the server.
		if (this.parameterSets == 0) {
			return new int[0];
		}

		for (int i = 0; i < this.parameters.size(); i++) {
			if (isOutParameter(i)) {
				throw new SQLException("INOUT/OUT parameters not permitted.",
						"S1000");
			}
		}

		// Fast insert starts the batch status with 1 and the other path with 0. The same value is
		// compared at the end, so a single-set batch whose count never moved from it is reported
		// as -3.
		int fill = statementFeatureOption == FLAG_SHARDED_INSERT ? 1 : 0;

		if (this.bus == null) {
			this.bus = new BatchUpdateStatus(parameterSets, fill);
		} else {
			this.bus.init(parameterSets, fill);
		}

		try {
			this.executeUpdate();
		} catch (SQLException sqlExc) {

			// A failed batch removes its cursor from the prepare cache and offers the cursor
			// number for reuse. The exception is only recorded here, so update counts are still
			// read from the reply below. If there is no input wire, the failure is recorded as if
			// the reply had ended.
			connection.cachedPrepares.remove(serverCursorNumber);
			connection.recycledServerCursorNumber = serverCursorNumber;

			if (null != this.input.wire)
				this.bus.setException(sqlExc, this.input.wire.isEnd());
			else
				this.bus.setException(sqlExc, true);

		}

		// On the plain path the reply carries one count per parameter set.
		// Statement.EXECUTE_FAILED (-3) in any of them marks the batch as failed.
		if (statementFeatureOption != FLAG_SHARDED_INSERT) {

			for (int j = 0; j < this.parameterSets; j++) {
				this.bus.updateCount[j] = this.input.wire.getInt();

				if (this.bus.updateCount[j] == Statement.EXECUTE_FAILED) {

					this.bus.hadException = true;
				}
			}

		} else {
			if (parameterSets > 1) {
				int numErrors = input.wire.getInt();
				if (numErrors != 0) {
					int sqlCode = input.wire.getInt();
					String sqlState = null;
					String errMsg = input.wire.getString();
					int i, clientErrorCnt = 0, j, originalRow = 0, rowErrored = 0;
					boolean fileFirstSvrError = true;
					boolean clientError = this.bus.hadException;

					// Row numbers from the server count only rows it actually received, so rows
					// already failed on the client shift them. For example, with updateCount[1] ==
					// -3 from the client and the server reporting row 2, the scan passes index 1,
					// raises clientErrorCnt to 1 and marks updateCount[2]. originalRow carries the
					// scan forward, so each client failure is counted once across all server
					// errors.
					for (i = 0; i < numErrors; i++) {
						rowErrored = input.wire.getInt();
						// skip over rows already failed on the client side
						if (clientError) {
							j = originalRow;
							while (j < rowErrored + clientErrorCnt) {
								if (this.bus.updateCount[j] == Statement.EXECUTE_FAILED)
									clientErrorCnt++;
								j++;
							}
							originalRow = j;
						}

						// rowErrored is 1-based, which is why one is subtracted after adding the
						// client-failed rows skipped so far.
						this.bus.updateCount[rowErrored + clientErrorCnt - 1] = Statement.EXECUTE_FAILED;

						// Only the first server error is considered, and it becomes the batch
						// exception only when no client-failed row comes before it. Otherwise the
						// exception already recorded on the client side is kept.
						if (fileFirstSvrError) {
							if (clientErrorCnt == 0)
								this.bus.setException(new SQLException(errMsg,
										sqlState, sqlCode), false);
							fileFirstSvrError = false;
						}

					}
				}
			}
		}

		if (this.bus.hadException) {
			if ((this.parameterSets == 1)
					&& (this.bus.updateCount[0] == (statementFeatureOption == FLAG_SHARDED_INSERT ? 1
							: 0))) {
				this.bus.updateCount[0] = Statement.EXECUTE_FAILED;
			}
			// The batch is reset before the exception is thrown, because clearBatch below is
			// skipped on that path.
			this.parameterSets = 0;
			this.bus.throwException("Not all rows updated.");
		}
		clearBatch();
		return this.bus.updateCount;
	}
	// **************** End public int[] executeBatch() **************
}
