/*
 * Declares two ways to send records through one INSERT: insert sends each record at once, while
 * sink queues records and flush later reports every count at the offset sink remembered.
 */
package com.cyvodex.sqf;

import java.sql.SQLException;

/**
 * Carries records to one prepared INSERT on one instance.
 */
public interface Pipe {
	/**
	 * Inserts the record now and returns the update count.
	 */
	int insert(Record record) throws SQLException;

	/**
	 * Queues the values of the record, which may be reused at once, and remembers its offset.
	 */
	void sink(Record record) throws SQLException;

	/**
	 * Sends the queued records and stores the update count of each at its offset in results.
	 */
	void flush(int[] results) throws SQLException;

	void close() throws SQLException;
}
