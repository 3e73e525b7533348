/*
 * Runs T-SQL text through connections and statements given a dialect in three ways: a connection
 * property, IRISDataSource.setSqlDialect and IRISStatement.setSQLDialect. pets() fills the Pet
 * table once for the whole class. Every test sees the same three rows, plus the row with Id 4 that
 * runsStatementUpdatesInTheDialect adds.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialectTest extends StandIn {
	// T-SQL only: [ ] quote a name and + joins strings
	static final String TSQL = "SELECT TOP 2 [NAME] + '!' AS Called FROM Pet ORDER BY Id";

	@BeforeAll
	static void pets() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Pet (Id INT PRIMARY KEY, Name VARCHAR(9))");
			s.executeUpdate("INSERT INTO Pet VALUES (1, 'Rex'), (2, 'Tom'), (3, 'Kit')");
		}
	}

	/**
	 * Shadows StandIn's connect() with a version that also passes the dialect name as the
	 * "dialect" property.
	 */
	static Connection connect(String dialect) throws SQLException {
		Properties p = new Properties();
		p.put("user", USER_NAME);
		p.put("password", PASSWORD);
		p.put("dialect", dialect);
		return DriverManager.getConnection(url, p);
	}

	/**
	 * Keeps only the first column of each row.
	 */
	static List<String> rows(ResultSet r) throws SQLException {
		List<String> v = new ArrayList<>();
		while (r.next()) v.add(r.getString(1));
		return v;
	}

	// J20: a connection opened with a dialect runs a Statement's text in it, with its rows, through
	// executeQuery and through execute
	@Test
	void runsStatementsInTheConnectionsDialect() throws SQLException {
		try (Connection c = connect("mssql"); Statement s = c.createStatement()) {
			// TOP 2 with ORDER BY Id keeps the expected rows at Rex and Tom, even after another
			// test adds the row with Id 4.
			assertEquals(List.of("Rex!", "Tom!"), rows(s.executeQuery(TSQL)));
			assertTrue(s.execute(TSQL));
			assertEquals(List.of("Rex!", "Tom!"), rows(s.getResultSet()));
		}
	}

	// J20: a Statement's T-SQL update runs in the dialect and gives its count, through executeUpdate
	// and through execute
	@Test
	void runsStatementUpdatesInTheDialect() throws SQLException {
		try (Connection c = connect("mssql"); Statement s = c.createStatement()) {
			s.executeUpdate("INSERT INTO Pet VALUES (4, 'Ann')");
			// Traced: the first update turns Ann into Ann#. The second matches only Id 4 again, so
			// its count is 1, giving Ann##.
			assertEquals(1, s.executeUpdate("UPDATE Pet SET [NAME] = [NAME] + '#' WHERE Id = 4"));
			assertFalse(s.execute("UPDATE Pet SET [NAME] = [NAME] + '#' WHERE Id >= 4"));
			assertEquals(1, s.getUpdateCount());
			assertEquals(List.of("Ann##"), rows(s.executeQuery("SELECT Name FROM Pet WHERE Id = 4")));
		}
	}

	// J20: the dialect also comes from IRISDataSource.setSqlDialect and IRISStatement.setSQLDialect,
	// which holds for a text the connection ran before without one
	@Test
	void takesTheDialectFromDataSourceAndStatement() throws SQLException {
		IRISDataSource ds = new IRISDataSource();
		ds.setURL(url);
		ds.setSqlDialect(IRISConnection.SQL_DIALECT_SYBASE);
		try (Connection c = ds.getConnection(USER_NAME, PASSWORD); Statement s = c.createStatement()) {
			assertEquals(List.of("Rex!", "Tom!"), rows(s.executeQuery(TSQL)));
		}
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// Without a dialect the same text fails, which shows that the brackets and the + are
			// not the connection's own SQL.
			assertThrows(SQLException.class, () -> s.executeQuery(TSQL));
			List<String> count = rows(s.executeQuery("SELECT COUNT(*) FROM Pet"));
			s.unwrap(IRISStatement.class).setSQLDialect(IRISConnection.SQL_DIALECT_MSSQL);
			assertEquals(List.of("Rex!", "Tom!"), rows(s.executeQuery(TSQL)));
			// The count query ran before the dialect was set and gives the same answer after it.
			assertEquals(count, rows(s.executeQuery("SELECT COUNT(*) FROM Pet")));
		}
	}

	// J20: an unknown dialect name leaves the connection's own SQL, where T-SQL fails; an unknown
	// dialect number is refused by the server and the connection goes on; a dialect connection
	// prepares no PreparedStatement of the plain form
	@Test
	void refusesUnknownDialects() throws SQLException {
		// oracle is not a dialect name the driver takes, so the connection keeps its own SQL and
		// plain queries still run.
		try (Connection c = connect("oracle"); Statement s = c.createStatement()) {
			assertThrows(SQLException.class, () -> s.executeQuery(TSQL));
			assertEquals(List.of("Kit"), rows(s.executeQuery("SELECT Name FROM Pet WHERE Id = 3")));
		}
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.unwrap(IRISStatement.class).setSQLDialect(7);
			assertThrows(SQLException.class, () -> s.executeQuery(TSQL));
			// Only the first statement carries the number; a new statement from the same
			// connection runs plain SQL normally.
			assertEquals(List.of("Kit"), rows(c.createStatement().executeQuery("SELECT Name FROM Pet WHERE Id = 3")));
		}
		try (Connection c = connect("mssql")) {
			assertThrows(SQLException.class, () -> c.prepareStatement(TSQL));
		}
	}

	// J20: a PreparedStatement of a dialect connection (the generated-keys form) prepares with PD
	// and runs through MS with its parameters
	@Test
	void runsPreparedStatementsInTheDialect() throws SQLException {
		try (Connection c = connect("mssql");
				PreparedStatement p = c.prepareStatement("SELECT [NAME] + '!' FROM Pet WHERE Id = ?", Statement.NO_GENERATED_KEYS)) {
			p.setInt(1, 2);
			assertEquals(List.of("Tom!"), rows(p.executeQuery()));
		}
	}
}
