/*
 * Reads rows of a statement reply in place. next() has a ResultSetRow index the next row's items
 * in the statement's current input buffer, and pulls further blocks through fetchMoreData while a
 * row is incomplete. Each getter turns a column number into a buffer offset with off() and decodes
 * the item from statement.input.wire. Long columns hold a server stream oid, which whole(),
 * stream(), getCharacterStream and the LOB getters open on the server, and streams handed to the
 * caller are recorded and closed on the next move or on close. Sending and reading block messages
 * is serialized by locking the connection's messageCount object.
 */
package com.cyvodex.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only, read-only JDBC ResultSet; the base of IRISStaticResultSet. The rows stay in the
 * statement's reply buffer, indexed in place by a ResultSetRow; further blocks are asked for with
 * FETCH_DATA while the server reports more rows (error 0), until a reply with error 100.
 */
public class IRISResultSet extends IRISWrapper implements ResultSet {

	/**
	 * The source of columns, limits, cursor number and both wire buffers; every read and fetch
	 * goes through it.
	 */
	IRISStatement statement;
	int currentRow = 0; // 1-based; 0 is before the first row
	/**
	 * Set once next() runs out of rows or reaches maxRows, and never cleared, so later next()
	 * calls return false without touching the buffer.
	 */
	boolean isAfterLast = false;
	boolean closed = false;
	ResultSetRow rsRow = null; // made by the first next()
	int rowID; // row id of the current row of an updatable result set
	String cacheResultSetOref = null; // server result-set object read by this result set, if any
	/**
	 * Server streams handed out for the current row; they are closed when the cursor moves.
	 */
	List<Closeable> streamsFetchedAsLiterals = new ArrayList<Closeable>();
	/**
	 * fetchMoreData uses it to carry a partial first row when no row has been indexed yet, and
	 * then resets it to 0.
	 */
	private int firstOffset; // where the rows start in the buffer held when rsRow was made

	IRISResultSet(IRISStatement stmt) throws SQLException {
		statement = stmt;
		// InStream asks for the next block through this reference while it reads a block.
		stmt.weakResultSetReference = new WeakReference<IRISResultSet>(this);
	}

	IRISResultSet(IRISStatement stmt, String oref) throws SQLException {
		this(stmt);
		// requestFetch writes this oref after the FETCH_DATA header whenever it is set.
		cacheResultSetOref = oref;
	}

	void throwIfClosed() throws SQLException {
		if (closed)
			throw new SQLException("This ResultSet object is closed.", "08003");
	}

	void closeLiteralStreams() throws SQLException {
		// An IOException from any stream stops the loop and is rethrown with its message. The
		// finally block clears the list either way, so a later call never retries those streams.
		try {
			for (Closeable c : streamsFetchedAsLiterals)
				c.close();
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		} finally {
			streamsFetchedAsLiterals.clear();
		}
	}

	/**
	 * The row id is the first item of every row of an updatable result set.
	 */
	int getRowID() throws SQLException {
		// Reads an int at item 0 of the current row; off() steps past this item for updatable sets
		// by indexing with i instead of i - 1.
		return statement.input.wire.getInt(rsRow.getOffset(0));
	}

	/**
	 * Sends FETCH_DATA for the next block; the reply is read later, matched by count.
	 */
	void requestFetch(int count) throws SQLException {
		// The header, the optional oref and the send happen under the messageCount lock, so no
		// other message can be written in between.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(statement.serverCursorNumber, IRISConnection.FETCH_DATA);
			// A result set made from an object reference has cursor 0; the oref names it.
			if (cacheResultSetOref != null)
				statement.output.wire.set(cacheResultSetOref);
			// nextServerNumber keeps the message count the reply is matched by. Setting
			// outstandingReads to 1 marks a reply as pending for readOOBFetch, fetchMoreData and
			// close.
			statement.nextServerNumber = count;
			statement.outstandingReads = 1;
			statement.output.send(count);
		}
	}

	/**
	 * Reads this result set's outstanding block before another reply, and queues it.
	 */
	void readOOBFetch() throws SQLException {
		// Does nothing unless requestFetch left a reply pending.
		if (statement.outstandingReads > 0)
			statement.input.readMessage(statement, InStream.OOB_FETCH, 100);
	}

	/**
	 * Makes the next block the current buffer. Unless newRow, the partial row at the end of the old
	 * buffer is carried to the start of the new one.
	 */
	void fetchMoreData(boolean newRow) throws SQLException {
		synchronized (statement.connection.messageCount) {
			BufferRO cur = statement.input.wire;
			cur.NewRow = newRow;
			if (!newRow)
				cur.setOffset(rsRow.rowIndex == null ? firstOffset : rsRow.getLastOffset());
			int err;
			// A block already queued, for example by readOOBFetch, is used first, without another
			// request.
			BufferRO q = statement.input.messages.poll();
			if (q != null) {
				// With newRow the queued reply replaces the buffer outright. Otherwise the
				// two-buffer constructor is given cur, positioned at the partial row, together
				// with q.
				statement.input.wire = newRow ? q : new BufferRO(cur, q);
				err = q.Header.getError();
			} else {
				// A request goes out only if none is pending, so a block already asked for is not
				// asked for twice; the reply is then read right away.
				if (statement.outstandingReads <= 0)
					requestFetch(statement.connection.messageCount.getCount());
				err = statement.input.readMessage(statement, InStream.FETCH_DATA, 100);
			}
			// A reply with error 100 is handed to the statement's handleError100 before its rows
			// are indexed.
			if (err == 100)
				statement.handleError100(100);
			// Every later buffer starts with rows, so the start offset becomes 0, and rsRow is
			// flagged that its buffer has changed.
			firstOffset = 0;
			rsRow.newBuffer = true;
		}
	}

	public synchronized boolean next() throws SQLException {
		throwIfClosed();
		// Streams handed out for the previous row are closed before the cursor moves.
		if (!streamsFetchedAsLiterals.isEmpty())
			closeLiteralStreams();
		// Ends the rows when there are no columns or maxRows is reached. For example, maxRows 10
		// with currentRow 10 stops here without indexing an 11th row, and maxRows 0 means no
		// limit.
		if (isAfterLast || statement.columns.isEmpty()
				|| (statement.maxRows != 0 && currentRow == statement.maxRows)) {
			isAfterLast = true;
			return false;
		}
		if (rsRow == null) {
			// The rows follow whatever the reply held before them, e.g. the column info.
			firstOffset = statement.input.wire.getOffset();
			// statementFeatureOption 1 selects the constructor that takes the column list and
			// maxRowItemCount; otherwise only the column count is passed.
			rsRow = (statement.statementFeatureOption == 1)
					? new ResultSetRow(statement.columns, statement.maxRowItemCount, firstOffset)
					: new ResultSetRow(statement.columns.size(), firstOffset);
		}
		// indexRow returns false when the buffer ends before a whole row. Then either the cursor
		// is finished or another block is fetched and indexing is retried; partialIndex means part
		// of a row was seen, so newRow is false and that part is carried over.
		while (!rsRow.indexRow(statement.input.wire.getTCPBuffer(), statement.input.wire.getEndLength())) {
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			fetchMoreData(!rsRow.partialIndex);
		}
		// currentRow counts the rows returned so far; getRow and the maxRows check read it.
		currentRow++;
		return true;
	}

	public void close() throws SQLException {
		// A second close does nothing.
		if (closed)
			return;
		closeLiteralStreams();
		// A pending fetch reply is dealt with by cleanUpFetches before any close message is sent.
		if (statement.outstandingReads > 0)
			statement.cleanUpFetches();
		// Rows still held by the server for a forward-only cursor are dropped (no reply).
		if (!statement.fetchDone && statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY
				&& statement.serverCursorNumber != 0 && !statement.connection.isClosed()) {
			// Sent only when the server may still hold rows: the fetch is not done, the cursor is
			// forward-only and nonzero, and the connection is open. A result set read through an
			// oref has cursor 0 and is skipped.
			synchronized (statement.connection.messageCount) {
				statement.output.wire.writeHeader(statement.serverCursorNumber, IRISConnection.CLOSE_CURSOR);
				statement.output.send(statement.connection.messageCount.getCount());
			}
		}
		closed = true;
		// Releases the row index; the closed flag is what rejects later calls.
		rsRow = null;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	private BufferRO w() {
		// Always the statement's current input buffer, which fetchMoreData replaces, so an offset
		// is only valid for the buffer current when it was taken.
		return statement.input.wire;
	}

	/**
	 * Offset of column i's item in the current row. -1 (a missing fast-select item) is marked null
	 * on the reader, so wasNull() reports it.
	 */
	private int off(int i) throws SQLException {
		throwIfClosed();
		// Columns run from 1 to the column count: with 3 columns, 0 or 4 throws S1002.
		if (i < 1 || i > statement.columns.size())
			throw new SQLException("Invalid column number.", "S1002", 463);
		// Reading is valid only after a next() that returned true; currentRow 0 means no row yet.
		if (currentRow == 0 || isAfterLast || rsRow == null)
			throw new SQLException("Invalid cursor position.");
		// In an updatable result set each row starts with its row id.
		int o = rsRow.getOffset(this instanceof IRISUpdatableResultSet ? i : i - 1);
		if (o == -1)
			w().setNull();
		return o;
	}

	private static SQLException restricted() {
		// SQLState 07006, vendor code 7006, thrown when a getter does not fit the column type.
		return new SQLException("Restricted data type attribute violation.", "07006", 7006);
	}

	private static SQLException readOnly() {
		return new SQLException("Result set not updatable.");
	}

	private static SQLException notScrollable() {
		return new SQLException("Result set not scrollable.");
	}

	private void unicode() throws SQLException {
		// The NClob, NString and NCharacterStream getters all require the connection to report a
		// Unicode server.
		if (!statement.connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
	}

	/**
	 * Reads the whole server stream of a long column (its item holds the stream id), as text
	 * or as bytes.
	 */
	private Object whole(int i, int o, boolean bytes) throws SQLException {
		// The item is read as the stream oid; a null item gives null without opening anything.
		String oid = w().getString(o);
		if (oid == null)
			return null;
		try {
			// Only text from a LONGVARCHAR column goes through a Reader. Bytes, and text from
			// LONGVARBINARY, come from a binary stream, and toUnicodeString turns them into a
			// String one char per byte.
			if (!bytes && statement.getColumnType(i) == Types.LONGVARCHAR) {
				// These streams are built with pos 0, so closing them at the end of the try also
				// closes the server stream.
				try (IRISReader x = new IRISReader(statement.connection, oid.getBytes(), statement.serverCursorNumber)) {
					return x.isNull() ? null : x.toUnicodeString();
				}
			}
			try (IRISInputStream x = new IRISInputStream(statement.connection, oid.getBytes(), statement.serverCursorNumber, 1)) {
				return x.isNull() ? null : bytes ? x.toByte() : x.toUnicodeString();
			}
		} catch (Exception ex) {
			// Any failure, including an IOException from reading, surfaces as SQLException, and an
			// SQLException passes through unchanged.
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex.getMessage());
		}
	}

	/**
	 * The item of a LOB column, which must be of the given type.
	 */
	private String oid(int i, int type) throws SQLException {
		int o = off(i);
		// The type is checked after off(), so a bad column or position is reported before a type
		// mismatch; getBlob on a LONGVARCHAR column throws 07006.
		if (statement.getColumnType(i) != type)
			throw restricted();
		return o < 0 ? null : w().getString(o);
	}

	public boolean wasNull() throws SQLException {
		// Reports the reader's null flag, which off() sets for a missing item and decoding sets
		// for a null value; call it right after the getter it applies to.
		return w().isNull();
	}

	public String getString(int i) throws SQLException {
		int o = off(i);
		// A missing item gives null, and off() has already set the null flag.
		if (o < 0)
			return null;
		BufferRO w = w();
		IRISStatement.Column c = statement.columns.get(i - 1);
		switch (c.type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
			// Numeric types are decoded with the column's scale and precision and printed with
			// toPlainString, so 1E+3 comes out as 1000 rather than in exponent form.
			BigDecimal bd = w.getBigDecimalScale(o, c.scale, c.precision, true);
			return bd == null ? null : bd.toPlainString();
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			// Long columns hold a stream oid, and the whole stream is read as text.
			return (String) whole(i, o, false);
		case Types.DOUBLE:
			double d = w.getDouble(o);
			// getDouble sets the null flag for a null item, so it is checked after the read.
			return w.isNull() ? null : String.valueOf(d);
		case Types.TIME:
		case 1092:
			// jump positions the reader at the item before the sequential read, which takes the
			// column scale.
			w.jump(o);
			return w.getTimeAsString(c.scale);
		default:
			w.jump(o);
			// All other types are read as a string, with statement.maxFieldSize passed as the
			// length limit.
			return w.getStringLen(statement.maxFieldSize);
		}
	}

	public boolean getBoolean(int i) throws SQLException {
		int o = off(i);
		// A missing item reads as false, and the numeric getters below give 0 the same way; only
		// wasNull tells such a value from a real one.
		return o >= 0 && w().getBoolean(o);
	}

	public byte getByte(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getOneByte(o);
	}

	public short getShort(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getShort(o);
	}

	public int getInt(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getInt(o);
	}

	public long getLong(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getLong(o);
	}

	public float getFloat(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getFloat(o);
	}

	public double getDouble(int i) throws SQLException {
		int o = off(i);
		return o < 0 ? 0 : w().getDouble(o);
	}

	@Deprecated
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		int o = off(i);
		// Uses the caller's scale, not the column's.
		return o < 0 ? null : w().getBigDecimal(o, scale);
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		int o = off(i);
		if (o < 0)
			return null;
		IRISStatement.Column c = statement.columns.get(i - 1);
		// The flag is true only for NUMERIC, DECIMAL and FLOAT columns, the same set getString
		// formats through getBigDecimalScale.
		return w().getBigDecimalScale(o, c.scale, c.precision,
				c.type == Types.NUMERIC || c.type == Types.DECIMAL || c.type == Types.FLOAT);
	}

	public byte[] getBytes(int i) throws SQLException {
		int o = off(i);
		if (o < 0)
			return null;
		int type = statement.getColumnType(i);
		// Long columns give the bytes of the whole server stream; other items are read in place,
		// limited by maxFieldSize.
		if (type == Types.LONGVARBINARY || type == Types.LONGVARCHAR)
			return (byte[]) whole(i, o, true);
		w().jump(o);
		return w().getBytes(statement.maxFieldSize);
	}

	public Date getDate(int i) throws SQLException {
		return getDate(i, null);
	}

	public Time getTime(int i) throws SQLException {
		return getTime(i, null);
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		return getTimestamp(i, null);
	}

	public Date getDate(int i, Calendar cal) throws SQLException {
		int o = off(i);
		return o < 0 ? null : w().getDate(o, cal);
	}

	public Time getTime(int i, Calendar cal) throws SQLException {
		int o = off(i);
		return o < 0 ? null : w().getTime(o, cal);
	}

	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		int o = off(i);
		return o < 0 ? null : w().getTimestamp(o, cal);
	}

	/**
	 * The class is the one IRISResultSetMetaData.getColumnClassName reports.
	 */
	public Object getObject(int i) throws SQLException {
		// off() runs first for its column and cursor checks; its offset is not kept, because each
		// typed getter calls it again.
		off(i);
		int type = statement.getColumnType(i);
		Object obj;
		// Codes above 1000 are reduced by 1000 before the switch, so 1012 becomes 12 (VARCHAR) and
		// is read as a String.
		switch (type > 1000 ? type - 1000 : type) {
		case Types.BIT: obj = getBoolean(i); break;
		case Types.DATE: obj = getDate(i); break;
		case Types.TIME: obj = getTime(i); break;
		case Types.TIMESTAMP: obj = getTimestamp(i); break;
		case Types.BIGINT: obj = getLong(i); break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT: obj = getInt(i); break;
		case Types.FLOAT:
		case Types.DOUBLE: obj = getDouble(i); break;
		case Types.REAL: obj = getFloat(i); break;
		case Types.NUMERIC:
		case Types.DECIMAL: return getBigDecimal(i);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY: return getBytes(i);
		default: return getString(i);
		}
		// The primitive getters give 0 or false for a missing item, so wasNull turns those results
		// into null. The cases that return early already return null themselves.
		return wasNull() ? null : obj;
	}

	public InputStream getAsciiStream(int i) throws SQLException {
		return stream(i, 0);
	}

	public InputStream getBinaryStream(int i) throws SQLException {
		return stream(i, 1);
	}

	/**
	 * streamType 0 is ASCII, 1 binary. Long columns are read from the server; short ones from
	 * memory.
	 */
	private InputStream stream(int i, int streamType) throws SQLException {
		int o = off(i);
		int type = statement.getColumnType(i);
		// For long columns the item is a stream oid, opened on the server with the requested
		// stream type and recorded so that the next move closes it.
		if (type == Types.LONGVARBINARY || type == Types.LONGVARCHAR) {
			String oid = o < 0 ? null : w().getString(o);
			if (oid == null)
				return null;
			IRISInputStream x = new IRISInputStream(statement.connection, oid.getBytes(), statement.serverCursorNumber, streamType);
			if (x.isNull())
				return null;
			streamsFetchedAsLiterals.add(x);
			return x;
		}
		byte[] b;
		// Short columns are accepted only in matching pairs: binary with BINARY or VARBINARY,
		// ASCII with CHAR or VARCHAR. Any other pairing, such as ASCII on an INTEGER column,
		// throws 07006.
		if (streamType == 1 && (type == Types.VARBINARY || type == Types.BINARY)) {
			b = getBytes(i);
		} else if (streamType == 0 && (type == Types.VARCHAR || type == Types.CHAR)) {
			String s = getString(i);
			// Characters outside US-ASCII become '?' bytes.
			b = (s == null) ? null : s.getBytes(StandardCharsets.US_ASCII);
		} else {
			throw restricted();
		}
		// The in-memory stream gets maxFieldSize as its limit and is not recorded, since it owns
		// no server stream.
		return (b == null) ? null : new IRISInputStream(b, streamType, type, statement.maxFieldSize);
	}

	public Reader getCharacterStream(int i) throws SQLException {
		int o = off(i);
		// The item is read as a string first: for long columns it is the stream oid, and for the
		// others it is the value itself.
		String s = o < 0 ? null : w().getString(o);
		if (s == null)
			return null;
		switch (statement.getColumnType(i)) {
		case Types.LONGVARCHAR:
		case Types.LONGVARBINARY:
			// Long columns open a server Reader, which is recorded and closed on the next move.
			IRISReader x = new IRISReader(statement.connection, s.getBytes(), statement.serverCursorNumber);
			if (x.isNull())
				return null;
			streamsFetchedAsLiterals.add(x);
			return x;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.VARBINARY:
			// CHAR, VARCHAR and VARBINARY values are served from the string already read, with no
			// server call; other types throw 07006.
			return new IRISReader(s);
		default:
			throw restricted();
		}
	}

	public Blob getBlob(int i) throws SQLException {
		// oid() requires a LONGVARBINARY column. A server stream whose isNull is true yields null,
		// as it does for Clob and NClob.
		String s = oid(i, Types.LONGVARBINARY);
		if (s == null)
			return null;
		// The Blob is not added to streamsFetchedAsLiterals, so moving the cursor does not close
		// it.
		IRISBlob x = new IRISBlob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		return x.isNull() ? null : x;
	}

	public Clob getClob(int i) throws SQLException {
		String s = oid(i, Types.LONGVARCHAR);
		if (s == null)
			return null;
		IRISClob x = new IRISClob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		return x.isNull() ? null : x;
	}

	public NClob getNClob(int i) throws SQLException {
		unicode();
		// Reads the same LONGVARCHAR columns as getClob, after the Unicode check.
		String s = oid(i, Types.LONGVARCHAR);
		if (s == null)
			return null;
		IRISNClob x = new IRISNClob(statement.connection, s.getBytes(), statement.serverCursorNumber);
		return x.isNull() ? null : x;
	}

	public String getNString(int i) throws SQLException {
		unicode();
		return getString(i);
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		unicode();
		return getCharacterStream(i);
	}

	/**
	 * The label is matched first, then the name, ignoring case.
	 */
	public int findColumn(String label) throws SQLException {
		throwIfClosed();
		// The first pass tries every label and the second every name, so a label match on a later
		// column wins over a name match on an earlier one. If column 1 is named X and column 2 is
		// labelled X, the result is 2, and among equal matches the lowest number wins.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 1; i <= statement.columns.size(); i++) {
				IRISStatement.Column c = statement.columns.get(i - 1);
				if (label.equalsIgnoreCase(pass == 0 ? c.label : c.name))
					return i;
			}
		}
		throw new SQLException("Invalid column name: " + label + ".", "S1002", 463);
	}

	// Getters by label

	public String getString(String l) throws SQLException {
		// Each form that takes a label resolves it with findColumn, so an unknown label throws
		// S1002 before anything is read.
		return getString(findColumn(l));
	}

	public boolean getBoolean(String l) throws SQLException {
		return getBoolean(findColumn(l));
	}

	public byte getByte(String l) throws SQLException {
		return getByte(findColumn(l));
	}

	public short getShort(String l) throws SQLException {
		return getShort(findColumn(l));
	}

	public int getInt(String l) throws SQLException {
		return getInt(findColumn(l));
	}

	public long getLong(String l) throws SQLException {
		return getLong(findColumn(l));
	}

	public float getFloat(String l) throws SQLException {
		return getFloat(findColumn(l));
	}

	public double getDouble(String l) throws SQLException {
		return getDouble(findColumn(l));
	}

	@Deprecated
	public BigDecimal getBigDecimal(String l, int scale) throws SQLException {
		return getBigDecimal(findColumn(l), scale);
	}

	public BigDecimal getBigDecimal(String l) throws SQLException {
		return getBigDecimal(findColumn(l));
	}

	public byte[] getBytes(String l) throws SQLException {
		return getBytes(findColumn(l));
	}

	public Date getDate(String l) throws SQLException {
		return getDate(findColumn(l));
	}

	public Time getTime(String l) throws SQLException {
		return getTime(findColumn(l));
	}

	public Timestamp getTimestamp(String l) throws SQLException {
		return getTimestamp(findColumn(l));
	}

	public Date getDate(String l, Calendar cal) throws SQLException {
		return getDate(findColumn(l), cal);
	}

	public Time getTime(String l, Calendar cal) throws SQLException {
		return getTime(findColumn(l), cal);
	}

	public Timestamp getTimestamp(String l, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(l), cal);
	}

	public Object getObject(String l) throws SQLException {
		return getObject(findColumn(l));
	}

	public InputStream getAsciiStream(String l) throws SQLException {
		return getAsciiStream(findColumn(l));
	}

	public InputStream getBinaryStream(String l) throws SQLException {
		return getBinaryStream(findColumn(l));
	}

	public Reader getCharacterStream(String l) throws SQLException {
		return getCharacterStream(findColumn(l));
	}

	public Blob getBlob(String l) throws SQLException {
		return getBlob(findColumn(l));
	}

	public Clob getClob(String l) throws SQLException {
		return getClob(findColumn(l));
	}

	public NClob getNClob(String l) throws SQLException {
		return getNClob(findColumn(l));
	}

	public String getNString(String l) throws SQLException {
		return getNString(findColumn(l));
	}

	public Reader getNCharacterStream(String l) throws SQLException {
		return getNCharacterStream(findColumn(l));
	}

	// Not supported

	@Deprecated
	public InputStream getUnicodeStream(int i) throws SQLException {
		// These throw SQLFeatureNotSupportedException every time, whether or not the result set is
		// closed.
		throw new SQLFeatureNotSupportedException();
	}

	@Deprecated
	public InputStream getUnicodeStream(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(String l, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T getObject(int i, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T getObject(String l, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public URL getURL(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public URL getURL(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(String l) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(int i, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(String l, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateArray(int i, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateArray(String l, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(int i, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(String l, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(int i, SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(String l, SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// Cursor and settings

	public int getRow() throws SQLException {
		// Gives 0 after the last row and otherwise the count of rows returned, so three true
		// next() calls give 3.
		return isAfterLast ? 0 : currentRow;
	}

	public boolean isBeforeFirst() throws SQLException {
		throwIfClosed();
		// Before-first means no row yet and not ended, so an empty result set stops counting as
		// before-first once next() has returned false.
		return currentRow == 0 && !isAfterLast;
	}

	public boolean isAfterLast() throws SQLException {
		throwIfClosed();
		return isAfterLast;
	}

	public boolean isFirst() throws SQLException {
		throwIfClosed();
		return currentRow == 1 && !isAfterLast;
	}

	public boolean isLast() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void beforeFirst() throws SQLException {
		// Every positioning call except next() throws, matching the fixed TYPE_FORWARD_ONLY from
		// getType.
		throw notScrollable();
	}

	public void afterLast() throws SQLException {
		throw notScrollable();
	}

	public boolean first() throws SQLException {
		throw notScrollable();
	}

	public boolean last() throws SQLException {
		throw notScrollable();
	}

	public boolean absolute(int row) throws SQLException {
		throw notScrollable();
	}

	public boolean relative(int rows) throws SQLException {
		throw notScrollable();
	}

	public boolean previous() throws SQLException {
		throw notScrollable();
	}

	public void setFetchDirection(int direction) throws SQLException {
		// Only FETCH_FORWARD is accepted, and getFetchDirection always returns it.
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Not supported.", "IM001");
	}

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	public void setFetchSize(int rows) throws SQLException {
		// The fetch size is stored on the statement, so setting it here changes it for the
		// statement as well.
		statement.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return statement.getFetchSize();
	}

	public int getType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		// Decided by the runtime class: CONCUR_UPDATABLE only for an IRISUpdatableResultSet.
		return (this instanceof IRISUpdatableResultSet) ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throwIfClosed();
		// Each call builds a new metadata object that reads the column info from the statement.
		return new IRISResultSetMetaData(statement);
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	// Implementation hides warnings.
	public SQLWarning getWarnings() throws SQLException {
		// Always null, and clearWarnings has nothing to clear.
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	// Changes: only IRISUpdatableResultSet supports them.

	public boolean rowUpdated() throws SQLException {
		// rowUpdated, rowInserted and rowDeleted report false for every row in this class.
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public void insertRow() throws SQLException {
		// Every change and row-movement method below throws "Result set not updatable." without
		// checking the column or cursor.
		throw readOnly();
	}

	public void updateRow() throws SQLException {
		throw readOnly();
	}

	public void deleteRow() throws SQLException {
		throw readOnly();
	}

	public void refreshRow() throws SQLException {
		throw readOnly();
	}

	public void cancelRowUpdates() throws SQLException {
		throw readOnly();
	}

	public void moveToInsertRow() throws SQLException {
		throw readOnly();
	}

	public void moveToCurrentRow() throws SQLException {
		throw readOnly();
	}

	public void updateNull(int i) throws SQLException {
		throw readOnly();
	}

	public void updateNull(String l) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(int i, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateBoolean(String l, boolean x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(int i, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateByte(String l, byte x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(int i, short x) throws SQLException {
		throw readOnly();
	}

	public void updateShort(String l, short x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(int i, int x) throws SQLException {
		throw readOnly();
	}

	public void updateInt(String l, int x) throws SQLException {
		throw readOnly();
	}

	public void updateLong(int i, long x) throws SQLException {
		throw readOnly();
	}

	public void updateLong(String l, long x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(int i, float x) throws SQLException {
		throw readOnly();
	}

	public void updateFloat(String l, float x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(int i, double x) throws SQLException {
		throw readOnly();
	}

	public void updateDouble(String l, double x) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateBigDecimal(String l, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	public void updateString(int i, String x) throws SQLException {
		throw readOnly();
	}

	public void updateString(String l, String x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(int i, String x) throws SQLException {
		throw readOnly();
	}

	public void updateNString(String l, String x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(int i, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateBytes(String l, byte[] x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(int i, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateDate(String l, Date x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(int i, Time x) throws SQLException {
		throw readOnly();
	}

	public void updateTime(String l, Time x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(int i, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateTimestamp(String l, Timestamp x) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int i, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String l, Object x) throws SQLException {
		throw readOnly();
	}

	public void updateObject(int i, Object x, int scale) throws SQLException {
		throw readOnly();
	}

	public void updateObject(String l, Object x, int scale) throws SQLException {
		throw readOnly();
	}

	/**
	 * The stream, reader and LOB forms throw the same way, with or without a length.
	 */
	public void updateAsciiStream(int i, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String l, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int i, InputStream x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String l, InputStream x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(int i, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateAsciiStream(String l, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int i, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String l, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int i, InputStream x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String l, InputStream x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(int i, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateBinaryStream(String l, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int i, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String l, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int i, Reader x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String l, Reader x, int len) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(int i, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateCharacterStream(String l, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int i, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String l, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(int i, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateNCharacterStream(String l, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int i, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String l, Blob x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int i, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String l, InputStream x) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(int i, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateBlob(String l, InputStream x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int i, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String l, Clob x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int i, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String l, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateClob(int i, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateClob(String l, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int i, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String l, NClob x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(int i, Reader x) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String l, Reader x) throws SQLException {
		throw readOnly();
	}

	/**
	 * The NClob forms throw as well and skip the Unicode check that getNClob makes.
	 */
	public void updateNClob(int i, Reader x, long len) throws SQLException {
		throw readOnly();
	}

	public void updateNClob(String l, Reader x, long len) throws SQLException {
		throw readOnly();
	}
}
