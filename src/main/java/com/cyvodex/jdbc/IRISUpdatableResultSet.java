/*
 * Makes a cached, single-table query editable in place. Update methods put pending values into a
 * case-insensitive map keyed by column name, and getters return those values before falling back
 * to the fetched data. updateRow(), insertRow() and deleteRow() turn the map into UPDATE, INSERT
 * or DELETE statements that match the row id column kept at slot 0 of the column array. init()
 * builds that array and the schema-qualified table name, and refreshRow() runs it again after
 * re-running the query. Deleted rows are recorded as row id to cursor position, so getRow() and
 * the cursor moves can shift positions, and moves that find deletions re-run the query. Cursor
 * moves drop pending values; moveToInsertRow() enters the insert row, and insertRow() or
 * moveToCurrentRow() leaves it.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*
 * Updatable result set. Positioned updates are only supported when the query references a single table.
 */
public final class IRISUpdatableResultSet extends IRISStaticResultSet {

	/**
	 * Used as values in the update map to enable storing additional information for stream-related objects.
	 */
	private static class ObjectWrapper {
		/**
		 * The kind tells setObjectWrapper which PreparedStatement setter to call; the three stream
		 * kinds carry a length, OBJECT_WITH_SCALE carries a decimal scale.
		 */
		static final int ASCII_STREAM = 0;
		static final int BINARY_STREAM = 1;
		static final int CHARACTER_STREAM = 2;
		static final int OBJECT_WITH_SCALE = 3;

		int type;
		Object obj;
		/**
		 * Length for the stream kinds, scale for OBJECT_WITH_SCALE; the stream updaters without a
		 * length store -1 here.
		 */
		int lengthOrScale;

		ObjectWrapper(int type, Object obj, int lengthOrScale) {
			this.obj = obj;
			this.type = type;
			this.lengthOrScale = lengthOrScale;
		}
	}

	/**
	 * Prepared statement from the last updateRow() or insertRow(); each of those closes the
	 * previous one before preparing anew, and close() closes the last one.
	 */
	private PreparedStatement update;
	/**
	 * Plain statement created by the first deleteRow() and reused by later deletes until close().
	 */
	private Statement delete = null;
	/**
	 * SQL text of the last UPDATE or INSERT; it is rebuilt from scratch on every call, so it never
	 * carries text over between calls.
	 */
	private String statementText;
	/**
	 * Column names with the row id column at index 0 and the visible columns at 1 to length - 1,
	 * so a JDBC column number is used directly as an array index.
	 */
	private String[] columns;
	/**
	 * Pending values keyed by column name (any case). A key with a null value means set to NULL; an
	 * absent key leaves the column unchanged.
	 */
	private Map<String, Object> values;
	private boolean onInsertRow = false;
	/**
	 * Cursor position saved by moveToInsertRow() and restored by moveToCurrentRow(); it is 0 when
	 * the insert row was entered after the last row.
	 */
	private int moveToCurrentRow;
	/**
	 * Created by the first deleteRow(); maps each deleted row id to the currentRow value recorded
	 * at deletion. getRow(), relative() and previous() scan its values to shift positions, and
	 * init() sets it back to null.
	 */
	private Map<Integer, Integer> deletedRows = null;

	/**
	 * init() reads the statement's column metadata and builds the name array and the pending map
	 * that every getter and updater uses.
	 */
	IRISUpdatableResultSet(IRISStatement stmt) throws SQLException {
		super(stmt);
		init();
	}

	// Getters

	@Override
	public final String getString(int i) throws SQLException {
		check(i);
		// A value set by an update method is returned before updateRow() or insertRow() sends it.
		// The stored object is cast to the requested type; the number getters take any Number, and
		// they and getBoolean read a NULL as 0 or false.
		if (values.containsKey(columns[i])) {
			return (String) values.get(columns[i]);
		}
		// Reached only when no pending value exists, so on the insert row every column must be set
		// before it is read; off the insert row the fetched value is returned.
		insertRowCheck();
		return super.getString(i);
	}

	@Override
	public final boolean getBoolean(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return values.get(columns[i]) != null && (Boolean) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getBoolean(i);
	}

	@Override
	public final byte getByte(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Number n = (Number) values.get(columns[i]);
			return n == null ? 0 : n.byteValue();
		}
		insertRowCheck();
		return super.getByte(i);
	}

	@Override
	public final short getShort(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Number n = (Number) values.get(columns[i]);
			return n == null ? 0 : n.shortValue();
		}
		insertRowCheck();
		return super.getShort(i);
	}

	@Override
	public final int getInt(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Number n = (Number) values.get(columns[i]);
			return n == null ? 0 : n.intValue();
		}
		insertRowCheck();
		return super.getInt(i);
	}

	@Override
	public final long getLong(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Number n = (Number) values.get(columns[i]);
			return n == null ? 0 : n.longValue();
		}
		insertRowCheck();
		return super.getLong(i);
	}

	@Override
	public final float getFloat(int i) throws SQLException {
		// Goes through getDouble() and narrows the result, so pending and fetched values share the
		// double path.
		return (float) getDouble(i);
	}

	@Override
	public final double getDouble(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Number n = (Number) values.get(columns[i]);
			return n == null ? 0 : n.doubleValue();
		}
		insertRowCheck();
		return super.getDouble(i);
	}

	@Deprecated
	@Override
	public final java.math.BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			// A pending value is returned without applying scale; scale only reaches the parent
			// for the fetched value.
			return (java.math.BigDecimal) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getBigDecimal(i, scale);
	}

	@Override
	public final byte[] getBytes(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (byte[]) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getBytes(i);
	}

	@Override
	public final java.sql.Date getDate(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (java.sql.Date) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getDate(i);
	}

	@Override
	public final java.sql.Time getTime(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (java.sql.Time) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getTime(i);
	}

	@Override
	public final java.sql.Timestamp getTimestamp(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (Timestamp) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getTimestamp(i);
	}

	@Override
	public final InputStream getAsciiStream(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Object o = values.get(columns[i]);
			// Stream updaters store an ObjectWrapper, so the wrapped stream is unwrapped and the
			// same stream object that a later insertRow() or updateRow() binds is handed to the
			// caller.
			return (InputStream) (o instanceof ObjectWrapper ? ((ObjectWrapper) o).obj : o);
		}
		insertRowCheck();
		return super.getAsciiStream(i);
	}

	@Override
	public final InputStream getBinaryStream(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Object o = values.get(columns[i]);
			return (InputStream) (o instanceof ObjectWrapper ? ((ObjectWrapper) o).obj : o);
		}
		insertRowCheck();
		return super.getBinaryStream(i);
	}

	@Override
	public final java.sql.Date getDate(int i, Calendar cal) throws SQLException {
		check(i);
		// For a pending value the Calendar is ignored; it is used only when the fetched value is
		// read.
		if (values.containsKey(columns[i])) {
			return (java.sql.Date) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getDate(i, cal);
	}

	@Override
	public final java.sql.Time getTime(int i, Calendar cal) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (java.sql.Time) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getTime(i, cal);
	}

	@Override
	public final java.sql.Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (java.sql.Timestamp) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getTimestamp(i, cal);
	}

	@Override
	public final Blob getBlob(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (Blob) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getBlob(i);
	}

	@Override
	public final Clob getClob(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			return (Clob) values.get(columns[i]);
		}
		insertRowCheck();
		return super.getClob(i);
	}

	@Override
	public final Object getObject(int i) throws SQLException {
		check(i);
		if (values.containsKey(columns[i])) {
			Object o = values.get(columns[i]);
			// ObjectWrapper entries are unwrapped, so stream and scaled-object updates come back
			// as the raw object without their length or scale.
			return o instanceof ObjectWrapper ? ((ObjectWrapper) o).obj : o;
		}
		insertRowCheck();
		return super.getObject(i);
	}

	// Setters

	@Override
	public final void updateNull(int i) throws SQLException {
		// The number form checks the range and then delegates to the name form with the stored
		// name, so both forms put under the same map key.
		check(i);
		updateNull(columns[i]);
	}

	@Override
	public final void updateBoolean(int i, boolean x) throws SQLException {
		check(i);
		updateBoolean(columns[i], x);
	}

	@Override
	public final void updateByte(int i, byte x) throws SQLException {
		check(i);
		updateByte(columns[i], x);
	}

	@Override
	public final void updateShort(int i, short x) throws SQLException {
		check(i);
		updateShort(columns[i], x);
	}

	@Override
	public final void updateInt(int i, int x) throws SQLException {
		check(i);
		updateInt(columns[i], x);
	}

	@Override
	public final void updateLong(int i, long x) throws SQLException {
		check(i);
		updateLong(columns[i], x);
	}

	@Override
	public final void updateFloat(int i, float x) throws SQLException {
		check(i);
		updateFloat(columns[i], x);
	}

	@Override
	public final void updateDouble(int i, double x) throws SQLException {
		check(i);
		updateDouble(columns[i], x);
	}

	@Override
	public final void updateBigDecimal(int i, java.math.BigDecimal x) throws SQLException {
		check(i);
		updateBigDecimal(columns[i], x);
	}

	@Override
	public final void updateString(int i, String x) throws SQLException {
		check(i);
		updateString(columns[i], x);
	}

	@Override
	public final void updateBytes(int i, byte[] x) throws SQLException {
		check(i);
		updateBytes(columns[i], x);
	}

	@Override
	public final void updateDate(int i, java.sql.Date x) throws SQLException {
		check(i);
		updateDate(columns[i], x);
	}

	@Override
	public final void updateTime(int i, java.sql.Time x) throws SQLException {
		check(i);
		updateTime(columns[i], x);
	}

	@Override
	public final void updateTimestamp(int i, java.sql.Timestamp x) throws SQLException {
		check(i);
		updateTimestamp(columns[i], x);
	}

	@Override
	public final void updateAsciiStream(int i, InputStream x, int length) throws SQLException {
		check(i);
		updateAsciiStream(columns[i], x, length);
	}

	@Override
	public final void updateBinaryStream(int i, InputStream x, int length) throws SQLException {
		check(i);
		updateBinaryStream(columns[i], x, length);
	}

	@Override
	public final void updateCharacterStream(int i, java.io.Reader x, int length) throws SQLException {
		check(i);
		updateCharacterStream(columns[i], x, length);
	}

	@Override
	public final void updateObject(int i, Object x, int scale) throws SQLException {
		check(i);
		updateObject(columns[i], x, scale);
	}

	@Override
	public final void updateObject(int i, Object x) throws SQLException {
		check(i);
		updateObject(columns[i], x);
	}

	/**
	 * By adding the object to the update map we mark that the object has to be updated in the database.
	 * Adding null denotes that the value of the column should be null after the next updateRow() or insertRow() actions.
	 */
	@Override
	public final void updateNull(String columnName) throws SQLException {
		// check(String) rejects names outside columns 1 and up; its returned number is not needed
		// here. A later put under the same name in any case replaces this entry because the map
		// compares keys ignoring case.
		check(columnName);
		values.put(columnName, null);
	}

	@Override
	public final void updateBoolean(String columnName, boolean x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateByte(String columnName, byte x) throws SQLException {
		check(columnName);
		// Primitives are boxed as Byte, Short, Integer and so on, which is why the number getters
		// read them back through Number.
		values.put(columnName, x);
	}

	@Override
	public final void updateShort(String columnName, short x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateInt(String columnName, int x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateLong(String columnName, long x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateFloat(String columnName, float x) throws SQLException {
		check(columnName);
		// Stored as a Float; getDouble() widens it, so 0.1f reads back as 0.10000000149011612.
		values.put(columnName, x);
	}

	@Override
	public final void updateDouble(String columnName, double x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateBigDecimal(String columnName, java.math.BigDecimal x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateString(String columnName, String x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateBytes(String columnName, byte[] x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateDate(String columnName, java.sql.Date x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateTime(String columnName, java.sql.Time x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
		check(columnName);
		// The stream is not read here; the wrapper keeps it with its length until setObjectWrapper
		// binds it with setAsciiStream.
		values.put(columnName, new ObjectWrapper(ObjectWrapper.ASCII_STREAM, x, length));
	}

	@Override
	public final void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
		check(columnName);
		values.put(columnName, new ObjectWrapper(ObjectWrapper.BINARY_STREAM, x, length));
	}

	@Override
	public final void updateCharacterStream(String columnName, Reader x, int length) throws SQLException {
		check(columnName);
		values.put(columnName, new ObjectWrapper(ObjectWrapper.CHARACTER_STREAM, x, length));
	}

	@Override
	public final void updateObject(String columnName, Object x, int scale) throws SQLException {
		check(columnName);
		// The scale takes effect only if the column reports DECIMAL or NUMERIC when bound;
		// otherwise the object is bound plainly.
		values.put(columnName, new ObjectWrapper(ObjectWrapper.OBJECT_WITH_SCALE, x, scale));
	}

	@Override
	public final void updateObject(String columnName, Object x) throws SQLException {
		check(columnName);
		// Stored bare, unlike the scaled form, and bound later with setObject without a target
		// type.
		values.put(columnName, x);
	}

	@Override
	public final void updateBlob(int i, Blob x) throws SQLException {
		check(i);
		updateBlob(columns[i], x);
	}

	@Override
	public final void updateBlob(String columnName, Blob x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	@Override
	public final void updateClob(int i, Clob x) throws SQLException {
		check(i);
		updateClob(columns[i], x);
	}

	@Override
	public final void updateClob(String columnName, Clob x) throws SQLException {
		check(columnName);
		values.put(columnName, x);
	}

	/**
	 * Sends an INSERT statement to the server with the values from the update map, then leaves the insert row.
	 */
	@Override
	public final synchronized void insertRow() throws SQLException {
		if (!onInsertRow) {
			throw new SQLException("The cursor is currently not positioned on the insert row.");
		}
		// The column list skips index 0, so the row id column is never inserted. With four entries
		// in columns the text becomes INSERT INTO S.T (c1, c2, c3) VALUES (?,?,?).
		statementText = "INSERT INTO " + statement.updatableRSTableName + " (";
		for (int i = 1; i < columns.length - 1; i++) {
			statementText += (columns[i] + ", ");
		}
		statementText += (columns[columns.length - 1] + ") VALUES (");
		for (int i = 1; i < columns.length - 1; i++) {
			statementText += "?,";
		}
		statementText += "?)";
		// Closing before reassigning keeps one prepared statement open at most.
		if (update != null) {
			update.close();
		}
		update = statement.connection.prepareStatement(statementText);
		// Placeholders follow columns 1 to length - 1 in order, so the parameter number equals the
		// column number.
		for (int i = 1; i < columns.length; i++) {
			if (values.containsKey(columns[i])) {
				Object obj = values.get(columns[i]);
				if (obj instanceof ObjectWrapper) {
					setObjectWrapper(update, i, i, (ObjectWrapper) obj);
				} else {
					update.setObject(i, obj);
				}
			} else {
				// An unset column is bound as SQL NULL with the column's type unless the metadata
				// reports columnNoNulls; columnNullableUnknown passes. The throw comes before
				// executeUpdate, so nothing is sent and the cursor and values stay on the insert
				// row.
				if (statement.getColumnNullable(i) != ResultSetMetaData.columnNoNulls) {
					update.setNull(i, statement.getColumnType(i));
				} else {
					throw new SQLException("Not all non-nullable columns in the insert row have value.");
				}
			}
		}
		update.executeUpdate();
		// The insert row is left, with its values, only after the insert succeeds. If executeUpdate
		// throws, the cursor stays on the insert row.
		onInsertRow = false;
		values.clear();
	}

	/**
	 * Sends an UPDATE statement to the server with the values from the update map.
	 */
	@Override
	public final synchronized void updateRow() throws SQLException {
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		// An empty map would leave SET with no assignments.
		if (values.isEmpty()) {
			throw new SQLException("No values to update specified.");
		}
		// Only keys set since the last clear appear, so other columns keep their database value.
		// Keys come in case-insensitive sorted order: setting Name and then age gives SET age = ?,
		// Name = ?.
		statementText = "UPDATE " + statement.updatableRSTableName + " SET ";
		Iterator iter = values.keySet().iterator();
		if (iter.hasNext()) {
			Object key = iter.next();
			statementText += (((String) key) + " = ?");
		}
		while (iter.hasNext()) {
			Object key = iter.next();
			statementText += (", " + ((String) key) + " = ?");
		}
		// The row id column is matched against rowID, which is bound as the last parameter after
		// every SET value.
		statementText += (" WHERE " + columns[0] + " = ?");
		if (update != null) {
			update.close();
		}
		update = statement.connection.prepareStatement(statementText);
		int count = 1;
		// keySet() of the same unmodified map iterates in the same order again, so parameter n
		// binds to the n-th "= ?" built above, with the type of that key's column. Nothing may put
		// into or remove from values between building the text and binding.
		for (String key : values.keySet()) {
			Object obj = values.get(key);
			if (obj instanceof ObjectWrapper) {
				// check(key) turns the key back into its column number so setObjectWrapper can
				// look up that column's type, since parameter and column numbers differ here.
				setObjectWrapper(update, count, check(key), (ObjectWrapper) obj);
			} else {
				update.setObject(count, obj);
			}
			count++;
		}
		// With two keys the SET values are parameters 1 and 2 and rowID is parameter 3.
		update.setInt(count, rowID);
		// values is not cleared afterwards, so getters keep returning the sent values until a move
		// or cancelRowUpdates().
		update.executeUpdate();
	}

	/**
	 * Sends a DELETE statement to the server based on the row id.
	 */
	@Override
	public final synchronized void deleteRow() throws SQLException {
		if (onInsertRow || isAfterLast) {
			throw new SQLException("Invalid cursor position.");
		}
		if (delete == null) {
			delete = statement.connection.createStatement();
		}
		// The WHERE uses the rowID of the current row, which next() or staticFetch() sets when the
		// row is read.
		delete.executeUpdate("DELETE FROM " + statement.updatableRSTableName + (" WHERE " + columns[0] + " = " + rowID));
		if (deletedRows == null) {
			deletedRows = new TreeMap<Integer, Integer>();
		}
		// A forward-only set steps currentRow back by one before it is recorded; a scrollable set
		// records the deleted row's own position.
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			currentRow--;
		}
		// The recorded position is what getRow(), next(), relative() and previous() compare
		// against later.
		deletedRows.put(rowID, currentRow);
		closed = false;
		isAfterLast = false;
	}

	@Override
	public synchronized int getRow() throws SQLException {
		if (deletedRows != null) {
			// A recorded position equal to currentRow means the cursor sits on a deleted row:
			// after the last row this reports 0, otherwise it throws.
			if (deletedRows.containsValue(currentRow)) {
				if (isAfterLast) {
					return 0;
				}
				throw new SQLException("No current row");
			} else {
				int row = super.getRow();
				if (row < 1) {
					return row;
				}
				// Each recorded position below the parent's row number shifts it down by one. With
				// deletions recorded at 2 and 5 and a parent row of 6, getRow() returns 4.
				int d = 0;
				for (int i : deletedRows.values()) {
					if (i < row) {
						d += 1;
					}
				}
				row -= d;
				return row;
			}
		} else {
			return super.getRow();
		}
	}

	/**
	 * Re-executes the query, resets the cursor state and calls init() again.
	 */
	@Override
	public final void refreshRow() throws SQLException {
		// The statement's server cursor number is stored on the connection before
		// sendDirectQueryRequest() runs the query again.
		statement.connection.recycledServerCursorNumber = statement.serverCursorNumber;
		statement.sendDirectQueryRequest();
		// The cursor goes back to position 0 and the cache markers are reset, so rows are fetched
		// again from the new result.
		currentRow = 0;
		closed = false;
		isAfterLast = false;
		cacheResultSetOref = null;
		lastRow = -1;
		lastFetchedRow = 0;
		// A null table name makes init() rebuild the names and table name; init() also replaces
		// the pending map and clears the deleted-row record.
		statement.updatableRSTableName = null;
		init();
	}

	@Override
	public void close() throws SQLException {
		// The statements left open by updateRow(), insertRow() and deleteRow() close with it.
		if (update != null) {
			update.close();
		}
		if (delete != null) {
			delete.close();
		}
		super.close();
	}

	@Override
	public final synchronized void cancelRowUpdates() throws SQLException {
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		// Drops every pending value; changes that updateRow() already sent stay in the database.
		values.clear();
	}

	@Override
	public final synchronized void moveToInsertRow() throws SQLException {
		onInsertRow = true;
		// The insert row starts empty; pending changes of the current row are dropped, as on any
		// move.
		values.clear();
		// After the last row 0 is saved instead of currentRow, so returning from the insert row
		// sets currentRow to 0.
		if (isAfterLast) {
			moveToCurrentRow = 0;
		} else {
			moveToCurrentRow = currentRow;
		}
	}

	@Override
	public final synchronized void moveToCurrentRow() throws SQLException {
		if (onInsertRow) {
			// Only a cursor on the insert row has a saved position to restore; the insert row's
			// values are dropped.
			currentRow = moveToCurrentRow;
			values.clear();
		}
		onInsertRow = false;
	}

	/**
	 * Extends the default implementation with checks for deleted rows.
	 */
	@Override
	public final synchronized boolean next() throws SQLException {
		throwIfClosed();
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				// When currentRow + 1 is a recorded deleted position, the move is handed to
				// relative(1), which re-runs the query; relative() throws for forward-only sets.
				if (deletedRows.containsValue(currentRow + 1)) {
					return relative(1);
				}
			}
		}
		// Pending values belong to the row being left and are dropped before moving.
		values.clear();
		if (!streamsFetchedAsLiterals.isEmpty()) {
			closeLiteralStreams();
		}
		// Forward-only sets read rows straight from the wire buffer here instead of going through
		// the parent's cache.
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			// A maxRows of 0 means no limit; with maxRows 10, the eleventh call returns false
			// without reading.
			if (statement.getMaxRows() != 0 && currentRow == statement.getMaxRows()) {
				return false;
			}
			// The row indexer is created once and sized either from the statement's max item count
			// with its column list or from the column count plus one slot for the row id.
			if (rsRow == null) {
				if (statement.statementFeatureOption == 1) {
					rsRow = new ResultSetRow(statement.maxRowItemCount, statement.columns, statement.input.wire.getOffset());
				} else {
					rsRow = new ResultSetRow(statement.columns.size() + 1, statement.input.wire.getOffset());  // +1 is for the rowID
				}
			}
			// indexRow() returns false while the buffer holds no complete row; more data is
			// fetched until a row is indexed or the statement reports that fetching is done, which
			// ends the set.
			while (!rsRow.indexRow(statement.input.wire.getTCPBuffer(), statement.input.wire.getEndLength())) {
				if (!statement.fetchDone) {
					fetchMoreData(!rsRow.partialIndex);
				} else {
					isAfterLast = true;
					return false;
				}
			}
			++currentRow;
			// This row id is what updateRow() and deleteRow() target while the cursor stays here.
			rowID = getRowID();
			if (deletedRows != null) {
				if (deletedRows.containsKey(rowID)) {
					throw new SQLException("Cannot get a value from a deleted row.");
				}
			}
			// The record is cleared once a new row is read, so positions recorded before this row
			// never shift later ones.
			if (deletedRows != null) {
				deletedRows.clear();
			}
			return true;
		}
		// Scrollable sets move through the parent, whose staticFetch() override sets rowID; rowID
		// is read again here for the row now current.
		boolean hasRow = super.next();
		if (hasRow) {
			rowID = getRowID();
			if (deletedRows != null) {
				if (deletedRows.containsKey(rowID)) {
					throw new SQLException("Cannot get a value from a deleted row.");
				}
			}
			return true;
		} else {
			if (deletedRows != null) {
				// When no row follows and the last row's id was deleted, lastRow becomes
				// currentRow - 1 and lastFetchedRow is capped to it, so the deleted row is not
				// counted as part of the result.
				if (deletedRows.containsKey(rowID)) {
					lastRow = currentRow - 1;
					if (lastFetchedRow > lastRow) {
						lastFetchedRow = lastRow;
					}
				}
			}
			return hasRow;
		}
	}

	@Override
	public final synchronized boolean isBeforeFirst() throws SQLException {
		// Each position query is refused for forward-only sets and on the insert row before the
		// parent answers.
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		return super.isBeforeFirst();
	}

	@Override
	public final synchronized boolean isAfterLast() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		return super.isAfterLast();
	}

	@Override
	public final synchronized boolean isFirst() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		return super.isFirst();
	}

	@Override
	public final synchronized boolean isLast() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		return super.isLast();
	}

	@Override
	public final synchronized void beforeFirst() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		values.clear();
		// With deletions recorded the query is re-run first, so scanning starts over on a result
		// without the deleted rows and init() resets the record.
		if (deletedRows != null && deletedRows.size() > 0) {
			refreshRow();
		}
		super.beforeFirst();
	}

	@Override
	public final synchronized void afterLast() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		values.clear();
		// No re-run happens here, so recorded deletions stay in place for getRow() and later
		// moves.
		super.afterLast();
	}

	@Override
	public final synchronized boolean first() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable.");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row.");
		}
		values.clear();
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				refreshRow();
			}
		}
		return super.first();
	}

	@Override
	public final synchronized boolean last() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row");
		}
		values.clear();
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				refreshRow();
			}
		}
		return super.last();
	}

	@Override
	public final synchronized boolean absolute(int row) throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row");
		}
		values.clear();
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				refreshRow();
			}
		}
		return super.absolute(row);
	}

	@Override
	public final synchronized boolean relative(int rows) throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row");
		}
		values.clear();
		int curRow = currentRow;
		// After the last row the base is currentRow + 1, or currentRow itself when the current row
		// id was deleted.
		if (isAfterLast) {
			if (deletedRows != null) {
				if (deletedRows.containsKey(rowID)) {
					curRow = currentRow;
				} else {
					curRow = currentRow + 1;
				}
			} else {
				curRow = currentRow + 1;
			}
		}
		// For a backward move the target is capped at currentRow, so only deleted positions below
		// the current row lower the base.
		int newRow = Math.max(currentRow + rows, currentRow);
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				for (int deleteRow : deletedRows.values()) {
					if (deleteRow < newRow) {
						curRow -= 1;
					}
				}
				// Re-running the query drops the deleted rows from the result and resets the
				// record through init(), so the lowered base is a position in the new result. With
				// currentRow 5, rows 1 and a deletion at 3, the base becomes 4 and absolute(5)
				// lands on the row that was sixth before.
				refreshRow();
			}
		}
		currentRow = curRow;
		int absPos = rows + curRow;
		// A target of 0 or less leaves the cursor before the first row and reports no row.
		if (absPos > 0) {
			return super.absolute(absPos);
		} else {
			beforeFirst();
			return false;
		}
	}

	@Override
	public final synchronized boolean previous() throws SQLException {
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLException("Result set not scrollable");
		}
		if (onInsertRow) {
			throw new SQLException("The cursor is currently positioned on the insert row");
		}
		values.clear();
		if (deletedRows != null) {
			if (!deletedRows.isEmpty()) {
				// Counts recorded deletions before the current row; when any exist, the query is
				// re-run and the cursor placed at the shifted position so super.previous() steps
				// back within the new result. With currentRow 4 and a deletion at 2 this calls
				// absolute(3) and then previous() moves to 2.
				int curRow = currentRow;
				for (int deleteRow : deletedRows.values()) {
					if (deleteRow < currentRow) {
						curRow -= 1;
					}
				}
				if (curRow < currentRow) {
					boolean afterLast = isAfterLast;
					refreshRow();
					absolute(curRow);
					isAfterLast = afterLast; // restore the after-last flag reset by refreshRow()
				}
			}
		}
		return super.previous();
	}

	@Override
	public final synchronized int getType() throws SQLException {
		return statement.resultSetType;
	}

	@Override
	public final boolean rowUpdated() throws SQLException {
		return false; // not supported
	}

	@Override
	public final boolean rowInserted() throws SQLException {
		return false; // not supported
	}

	@Override
	public final boolean rowDeleted() throws SQLException {
		// True only while the current rowID is recorded as deleted; re-running the query or
		// reading a new forward-only row drops the record.
		if (deletedRows != null) {
			return deletedRows.containsKey(rowID);
		}
		return false;
	}

	/**
	 * Initializes the column names and the schema-qualified table name; all columns must come from a single table.
	 */
	private synchronized void init() throws SQLException {
		int size = statement.columns.size();
		if (size <= 0) {
			throw new SQLException("Invalid result set");
		}
		// The names and table name are cached on the statement, so later init() calls skip this
		// block and reuse them until refreshRow() nulls the table name.
		if (statement.updatableRSTableName == null) {
			statement.updatableRSTableName = statement.getColumnTableName(1);
			String schemaName = statement.getColumnSchemaName(1);
			statement.updatableRSColumnNames = new String[size];
			statement.updatableRSColumnNames[0] = statement.getColumnName(1);
			// The first column's name is kept at index 0 as the row id column, and the column is
			// then removed from the statement's list before the others are read.
			statement.columns.remove(0);
			// get other column names and check if all are from the same table
			for (int i = 1; i < size; i++) {
				// Every remaining column must report the same table name; the first column from
				// another table throws.
				if (!statement.updatableRSTableName.equals(statement.getColumnTableName(i))) {
					throw new SQLException(
							"Positioned updates are only supported when" +
									"the query references a single table");
				} else {
					statement.updatableRSColumnNames[i] = statement.getColumnName(i);
				}
			}
			// get table name with schema
			statement.updatableRSTableName = schemaName + "." + statement.updatableRSTableName;
		}
		// Keys compare ignoring case, so ID and id are one entry, and iteration runs in that
		// order.
		values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		columns = statement.updatableRSColumnNames;
		deletedRows = null;
	}

	/**
	 * Fetches the requested result chunk the same way as IRISStaticResultSet does it
	 * and stores the row id of the fetched row.
	 */
	@Override
	synchronized boolean staticFetch(int offset, int size) throws SQLException {
		// rowID stays unchanged when the fetch finds no row.
		boolean hasRow = super.staticFetch(offset, size);
		if (hasRow) {
			rowID = getRowID();
		}
		return hasRow;
	}

	/**
	 * Sets the object for an ID in a prepared statement with respect of its column's type and
	 * length/scale.
	 */
	private void setObjectWrapper(PreparedStatement stmt, int i, int column, ObjectWrapper o) throws SQLException {
		// i is the parameter number and column the result column whose type is looked up; they
		// match for INSERT but differ for UPDATE.
		if (o.type == ObjectWrapper.ASCII_STREAM) {
			stmt.setAsciiStream(i, (InputStream) o.obj, o.lengthOrScale);
		} else if (o.type == ObjectWrapper.BINARY_STREAM) {
			stmt.setBinaryStream(i, (InputStream) o.obj, o.lengthOrScale);
		} else if (o.type == ObjectWrapper.CHARACTER_STREAM) {
			stmt.setCharacterStream(i, (Reader) o.obj, o.lengthOrScale);
		} else {
			// The column type is looked up by column number. The scale is passed only for DECIMAL
			// and NUMERIC; other types bind the object without it.
			int type = statement.getColumnType(column);
			if (type == Types.DECIMAL || type == Types.NUMERIC) {
				stmt.setObject(i, o.obj, type, o.lengthOrScale);
			} else {
				stmt.setObject(i, o.obj);
			}
		}
	}

	/**
	 * Throws an exception if the result set is closed or the column number is invalid.
	 */
	private void check(int i) throws SQLException {
		throwIfClosed();
		// Index 0 holds the row id column and is rejected, so valid numbers run from 1 to
		// columns.length - 1.
		if (i <= 0 || i >= columns.length) {
			throw new SQLException("Invalid column number.", "S1002", 463);
		}
	}

	/**
	 * Throws an exception if the result set is closed or the column name is invalid; else gives
	 * the column's number.
	 */
	private int check(String name) throws SQLException {
		throwIfClosed();
		// Matching ignores case and skips the row id at index 0. The map key stays as the caller
		// spelled it; the map compares keys ignoring case.
		for (int i = 1; i < columns.length; i++) {
			// A name matching no column throws, so no pending value is ever stored for an unknown
			// column.
			if (columns[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new SQLException("Invalid column name: " + name + ".", "S1002", 463);
	}

	/**
	 * Throws an exception if data is read on the insert row before an update method set the column.
	 */
	private void insertRowCheck() throws SQLException {
		// Called by the getters only after the pending map missed, so reading a column already set
		// on the insert row is allowed.
		if (onInsertRow) {
			throw new SQLException("Undefined: on insert row but updateXXX was not yet called.");
		}
	}

	private void checkIfUnicodeServer() throws SQLException {
		// The N-type updaters call this first and then store the value exactly as their non-N
		// counterparts do.
		if (!statement.connection.connectionInfo.isUnicodeServer) {
			throw new SQLException("Not connected to Unicode server.");
		}
	}

	
	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		// A length above int range is replaced by the stream's available() count; other lengths,
		// including the -1 from the overloads without a length, are narrowed unchanged.
		if (length > Integer.MAX_VALUE) {
			length = getInputStreamLength(x, length);
		}
		updateAsciiStream(columnIndex, x, (int) length);
	}

	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		if (length > Integer.MAX_VALUE) {
			length = getInputStreamLength(x, length);
		}
		updateBinaryStream(columnIndex, x, (int) length);
	}

	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader,
			long length) throws SQLException {
		// A Reader has no available() count, so a length above int range is refused outright.
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		updateCharacterStream(columnIndex, reader, (int) length);
	}

	@Override
	public final void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		if (length > Integer.MAX_VALUE) {
			length = getInputStreamLength(x, length);
		}
		updateAsciiStream(columnLabel, x, (int) length);
	}

	@Override
	public final void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		if (length > Integer.MAX_VALUE) {
			length = getInputStreamLength(x, length);
		}
		updateBinaryStream(columnLabel, x, (int) length);
	}

	@Override
	public final void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		updateCharacterStream(columnLabel, reader, (int) length);
	}

	@Override
	public final void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		// Stream-based blob updates are stored as binary-stream wrappers and bound with
		// setBinaryStream.
		updateBinaryStream(columnIndex, inputStream, length);
	}

	@Override
	public final void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		updateBinaryStream(columnLabel, inputStream, length);
	}

	@Override
	public final void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		updateCharacterStream(columnIndex, reader, length);
	}

	@Override
	public final void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		// -1 marks an unknown length; it is kept in the wrapper and passed to the stream setter as
		// it is.
		updateAsciiStream(columnIndex, x, -1);
	}

	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		updateBinaryStream(columnIndex, x, -1);
	}

	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
		updateCharacterStream(columnIndex, reader, -1);
	}

	@Override
	public final void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		updateAsciiStream(columnLabel, x, -1);
	}

	@Override
	public final void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		updateBinaryStream(columnLabel, x, -1);
	}

	@Override
	public final void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		updateCharacterStream(columnLabel, reader, -1);
	}

	@Override
	public final void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		updateBinaryStream(columnIndex, inputStream);
	}

	@Override
	public final void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		updateBinaryStream(columnLabel, inputStream);
	}

	@Override
	public final void updateClob(int columnIndex, Reader reader) throws SQLException {
		updateCharacterStream(columnIndex, reader);
	}

	@Override
	public final void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		updateCharacterStream(columnLabel, reader);
	}
	
	private static int getInputStreamLength(InputStream x, long length) throws SQLException {
		// available() gives the length used; if the call throws, available stays 0 and the method
		// throws with the requested length in the message.
		int available = 0;
		try {
			available = x.available();
		} catch (Exception e) {
		}
		
		// A stream reporting 0 bytes available cannot supply a length, so it is refused as well.
		if (available == 0 || available > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		return available;
	}

	@Override
	public final void updateNCharacterStream(int columnIndex, Reader reader, long length)
		throws SQLException {
		checkIfUnicodeServer();
		updateCharacterStream(columnIndex, reader, length);
	}

	@Override
	public final void updateNCharacterStream(String columnLabel, Reader reader, long length)
		throws SQLException {
		checkIfUnicodeServer();
		updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public final void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		checkIfUnicodeServer();
		updateCharacterStream(columnIndex, x);
	}

	@Override
	public final void updateNCharacterStream(String columnLabel, Reader reader)
		throws SQLException {
		checkIfUnicodeServer();
		updateCharacterStream(columnLabel, reader);
	}
				
	@Override
	public final void updateNString(int columnIndex, String nString) throws SQLException {
		checkIfUnicodeServer();
		updateString(columnIndex, nString);
	}

	@Override
	public final void updateNString(String columnLabel, String nString) throws SQLException {
		checkIfUnicodeServer();
		updateString(columnLabel, nString);
	}

	@Override
	public final void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		checkIfUnicodeServer();
		updateClob(columnIndex, reader, length);
	}

	@Override
	public final void updateNClob(String columnLabel, Reader reader, long length)
		throws SQLException {
		checkIfUnicodeServer();
		updateClob(columnLabel, reader, length);
	}

	@Override
	public final void updateNClob(int columnIndex, Reader reader) throws SQLException {
		checkIfUnicodeServer();
		updateClob(columnIndex, reader);
	}

	@Override
	public final void updateNClob(String columnLabel, Reader reader)
		throws SQLException {
		checkIfUnicodeServer();
		updateClob(columnLabel, reader);
	}

	@Override
	public final void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		checkIfUnicodeServer();
		// An NClob is a Clob, so it is stored under the same key as updateClob() and read back
		// through getClob().
		updateClob(columnIndex, nClob);
	}

	@Override
	public final void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		checkIfUnicodeServer();
		updateClob(columnLabel, nClob);
	}
}
