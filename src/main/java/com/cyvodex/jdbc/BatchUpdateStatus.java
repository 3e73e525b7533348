/*
 * Tracks one batch run: an update-count slot per parameter set and the first SQLException seen.
 * init must run before each batch, because the counts and the recorded error otherwise carry over.
 * Callers write counts into updateCount directly, and throwException reports them in a
 * BatchUpdateException.
 */
package com.cyvodex.jdbc;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Update counts of a prepared batch and the first exception met while running it.
 */
class BatchUpdateStatus {
	int[] updateCount;
	boolean hadException;
	private SQLException exception;

	BatchUpdateStatus(int sets, int fill) {
		init(sets, fill);
	}

	/**
	 * Starts a new batch: one slot per parameter set, each holding fill.
	 */
	void init(int sets, int fill) {
		updateCount = new int[sets];
		Arrays.fill(updateCount, fill);
		hadException = false;
		exception = null;
	}

	/**
	 * Records a failure; only the first one is kept. When noCounts is true no update counts follow in
	 * the reply, so the batch exception is thrown at once.
	 */
	void setException(SQLException e, boolean noCounts) throws SQLException {
		hadException = true;
		// A later failure still sets hadException but leaves the first exception as the one that
		// is reported.
		if (exception == null)
			exception = e;
		if (noCounts)
			throwException(e.getMessage());
	}

	/**
	 * Throws the batch exception with the counts so far; the recorded exception gives its message,
	 * SQLState and code, otherwise msg is used.
	 */
	void throwException(String msg) throws SQLException {
		SQLException e = exception;
		if (e == null)
			throw new BatchUpdateException(msg, updateCount);
		throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCount, e);
	}
}
