/*
 * Wraps a savepoint in plain SQL. The constructor issues SAVEPOINT at once, so an object exists
 * only after that statement succeeded, and rollback and release later send the matching statement
 * for the same name.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * A savepoint of a connection. There is no message for savepoints, so it is set, rolled back to and
 * released with SQL run through a statement of the connection. An id of -1 marks a named savepoint.
 */
class IRISSavepoint implements Savepoint {
	private final IRISConnection connection;
	private final String name;
	private final int id;

	IRISSavepoint(IRISConnection conn, String name, int id) throws SQLException {
		connection = conn;
		this.name = name;
		this.id = id;
		run("SAVEPOINT ");
	}

	private void run(String sql) throws SQLException {
		try (Statement s = connection.createStatement()) {
			// A new statement is made for each call and closed even when executeUpdate throws. The
			// name follows the prefix's trailing space as written.
			s.executeUpdate(sql + name);
		}
	}

	void rollback() throws SQLException {
		run("ROLLBACK TO SAVEPOINT ");
	}

	void release() throws SQLException {
		run("RELEASE SAVEPOINT ");
	}

	@Override
	public int getSavepointId() throws SQLException {
		if (id == -1)
			throw new SQLException("Named savepoint has no id.");
		return id;
	}

	@Override
	public String getSavepointName() throws SQLException {
		if (id != -1)
			throw new SQLException("Unnamed savepoint has no name.");
		return name;
	}
}
