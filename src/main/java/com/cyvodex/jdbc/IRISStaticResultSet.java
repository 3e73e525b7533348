package com.cyvodex.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC ResultSet Implementation.
 */
public class IRISStaticResultSet extends IRISResultSet {

	// Needed for static cursors
	int lastRow = -1; // equal to -1 if not known yet
	/**
	 * This is the highest row number held in the block last read from the server. When it equals
	 * currentRow, the next call to next() has to fetch.
	 */
	int lastFetchedRow = 0;

	IRISStaticResultSet(IRISStatement stmt) throws SQLException {
		super(stmt);
	}

	// JDBC API Implementation //

	// JDBC 2.0 public API implementation //

	/**
	 * Move cursor to the next row.
	 * 
	 * @return boolean
	 */
	public synchronized boolean next() throws SQLException {
		throwIfClosed();
		if (!streamsFetchedAsLiterals.isEmpty())
			closeLiteralStreams();

		// Before the first row, the first block is fetched starting at row 1.
		if (currentRow == 0) {
			return (staticFetch(1, statement.fetchSize));
		} else if (isAfterLast || (lastRow != -1 && currentRow > lastRow)) {
			return false;
		} else if (currentRow == lastRow) {
			isAfterLast = true;
			return false;
		} else if (currentRow == lastFetchedRow) // need to get another block
		{
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			return (staticFetch(currentRow + 1, statement.fetchSize));
		} else if (!rsRow.indexRow(statement.input.wire.getTCPBuffer(),
				statement.input.wire.getEndLength())) {
			if (statement.fetchDone) {
				isAfterLast = true;
				return false;
			}
			return (staticFetch(currentRow + 1, statement.fetchSize));
		} else {
			currentRow++;
			return true;
		} // then we are in the middle of the cursor
	}

	/**
	 * Is cursor before beginning of results?
	 * 
	 * @return boolean
	 */
	public synchronized boolean isBeforeFirst() throws SQLException {
		throwIfClosed();
		return (currentRow == 0);
	}

	/**
	 * Cursor is after end of data?
	 * 
	 * @return boolean
	 */
	public synchronized boolean isAfterLast() throws SQLException {
		throwIfClosed();
		return isAfterLast;
	}

	/**
	 * On first row of data?
	 * 
	 * @return boolean
	 */
	public synchronized boolean isFirst() throws SQLException {
		throwIfClosed();
		return (currentRow == 1);
	}

	/**
	 * On last row of data?
	 * 
	 * @return boolean
	 */
	public synchronized boolean isLast() throws SQLException {
		throwIfClosed();
		return (!isAfterLast && (lastRow == currentRow));
	}

	/**
	 * Move cursor to position preceding first row.
	 */
	public synchronized void beforeFirst() throws SQLException {
		throwIfClosed();
		statement.fetchDone = false;
		currentRow = 0;
		lastFetchedRow = 0;
		isAfterLast = false;
	}

	/**
	 * Move cursor to position following last row.
	 */
	public synchronized void afterLast() throws SQLException {
		throwIfClosed();
		statement.fetchDone = false;
		if (isAfterLast) {
			// Do nothing
		} else {
			last();
			// last() followed by next() moves the cursor past the end, because next() sets
			// isAfterLast when currentRow equals lastRow.
			next();
		}
	}

	/**
	 * Move cursor to first row.
	 */
	public synchronized boolean first() throws SQLException {
		throwIfClosed();
		statement.fetchDone = false;
		return (staticFetch(1, statement.fetchSize));
	}

	/**
	 * Move cursor to last row.
	 */
	public synchronized boolean last() throws SQLException {
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;
		// Offset 0 asks the server for the final row, with a block size of 1.
		if (!staticFetch(0, 1))
			return false;
		lastRow = currentRow;
		return true;
	}

	/**
	 * Move cursor to a requested row number
	 */
	public synchronized boolean absolute(int row) throws SQLException {
		throwIfClosed();
		isAfterLast = false;
		statement.fetchDone = false;

		if (row == 0) {
			beforeFirst();
			return false;
		} else if (row == 1) {
			return (first());
		} else if (row == -1) {
			return (last());
		}
		if (lastRow == -1) { // need lastRow
			// last() moves the cursor, so the position is saved and put back; only lastRow is
			// wanted from that call.
			int cr = currentRow;
			last();
			currentRow = cr;
		}

		if (row < 0) {
			// row = -1 is last, row = -2 is second to last, etc
			// so if we add lastRow to row + 1 we should get the correct row
			// number
			row = lastRow + row + 1;
			if (row <= 0) {
				currentRow = 0;
				return false;
			}
			return staticFetch(row, statement.fetchSize);
		} else { // row > 0
			if (row > lastRow) {
				isAfterLast = true;
				// Jumping past the end leaves currentRow on the last row, with isAfterLast set.
				currentRow = lastRow;
				return false;
			}
			return (staticFetch(row, statement.fetchSize));
		}

	}

	/**
	 * Move to relative position from current position
	 */
	public synchronized boolean relative(int rows) throws SQLException {
		throwIfClosed();
		if (isAfterLast || currentRow == 0) {
			throw new SQLException("Invalid cursor position.");
		}
		statement.fetchDone = false;
		isAfterLast = false;
		if (rows == 0) {
			return true;
		}
		// The offset is turned into an absolute row; for example, currentRow 5 and rows -2 give
		// row 3.
		rows += currentRow;
		if (rows <= 0) {
			currentRow = 0;
			return false;
		}
		if (lastRow == -1) { // need lastRow
			int cr = currentRow;
			last();
			currentRow = cr;
		}

		if (rows > lastRow) {
			isAfterLast = true;
			return false;
		}
		return staticFetch(rows, statement.fetchSize);
	}

	/**
	 * Move cursor to the previous row.
	 * 
	 * @return boolean
	 */
	public synchronized boolean previous() throws SQLException {
		throwIfClosed();
		statement.fetchDone = false;
		if (isAfterLast) {
			isAfterLast = false;
			return staticFetch(lastRow, statement.fetchSize);
		} else if (currentRow <= 1) {
			currentRow = 0;
			return false;
		} else {
			// Asks for a fresh row buffer, since the earlier row may not be in the block currently
			// held.
			rsRow.newBuffer = true;
			return staticFetch(currentRow - 1, statement.fetchSize);
		}

	}

	/**
	 * Set the preferred direction to fetch rows from the DB
	 * 
	 * @param direction
	 *            FETCH_FORWARD = fetch from start
	 * @exception SQLException
	 *                if direction is not FETCH_FORWARD
	 */
	public void setFetchDirection(int direction) throws SQLException
	{
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Not supported.", "IM001");
	}

	/**
	 * Gets the fetch direction
	 * 
	 * @throws SQLException
	 * 
	 */

	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	/*-------------------------------------------------------------------------------------------------
	 * Method: getType() - Returns the result set type
	 * ---------------------------------------------------------------------------------------------
	 */
	public int getType() throws SQLException {
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	// end of JDBC 2.0 public API implementation

	/**
	 * Returns the row number at which the cursor is currently positioned or 0
	 * if the cursor is after the last row.
	 */
	public synchronized int getRow() throws SQLException {
		if (isAfterLast)
			return 0;
		else
			return currentRow;
	}

	/**
	 * Called from a number of methods to perform the actual fetch of single or
	 * blocks of rows.
	 */
	synchronized boolean staticFetch(int offset, int size) throws SQLException {
		throwIfClosed();
		if (size == 0)
			size = 10; // default block size
		isAfterLast = false;
		statement.fetchDone = false;
		int err;

		// The lock on the connection's message counter keeps the request and its reply from mixing
		// with other statements that share the connection.
		synchronized (statement.connection.messageCount) {
			statement.output.wire.writeHeader(statement.serverCursorNumber,
					IRISConnection.FETCH_STATIC_CURSOR);
			statement.output.wire.set(offset);
			statement.output.wire.set(size);

			statement.output.send(statement.connection.messageCount.getCount());

			// A return code of 100 means the server had no more rows past this block.
			err = statement.input.readMessage(statement, 0, 100);

			int off = statement.input.wire.getInt();
			int rows = statement.input.wire.getInt();
			if (rows == 0) {
				lastFetchedRow = currentRow;
			} else {
				// For example, a block starting at row 21 with 10 rows holds rows 21 to 30, so
				// lastFetchedRow is 30.
				lastFetchedRow = (off + rows) - 1;
			}

			// A fetch from the end (offset 0) or a code of 100 fixes the result set's last row.
			if (offset == 0 || err == 100) {
				statement.fetchDone = true;
				lastRow = lastFetchedRow;
			}
			if (rows == 0) {
				// No row at the offset: a cursor that stood on a row has passed the last one.
				isAfterLast = currentRow > 0;
				return false;
			} else if (currentRow == 0) {
				if (statement.myResultSet != null
						&& statement.myResultSet instanceof IRISUpdatableResultSet) {
					// An updatable result set keeps one extra column slot in each row.
					rsRow = new ResultSetRow(statement.columns.size() + 1,
							statement.input.wire.getOffset());
				} else {
					rsRow = new ResultSetRow(statement.columns.size(),
							statement.input.wire.getOffset());
				}
			}
			if (offset > 0) {
				currentRow = offset;
			} else {
				// With offset 0 the server returned the final row, so the cursor is placed on
				// lastRow.
				currentRow = lastRow;
			}

			if (!rsRow.indexRow(statement.input.wire.getTCPBuffer(),
					statement.input.wire.getEndLength(),
					statement.input.wire.getOffset())) {
				if (statement.fetchDone) {
					isAfterLast = true;
					return false;
				}
			}
			return true;
		}
	}
}
