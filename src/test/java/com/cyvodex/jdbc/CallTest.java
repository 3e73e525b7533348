/*
 * Registers three Java procedures and a four-row table once for the class, then calls the
 * procedures through JDBC escape syntax and checks what comes back: return values, INOUT and OUT
 * parameters, dynamic result sets and result sets handed back by reference. Each test opens its
 * own connection with StandIn's connect(). The aliases and the NUMS table made in procedures() are
 * shared by all tests, so the rows 1 to 4 are what SPLIT's expected results read. rows() flattens
 * any result set into strings for the comparisons.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallTest extends StandIn {

	/**
	 * Runs once before any test. Each pair maps an SQL alias to a static method of
	 * com.cyvodex.jdbc.Procedures, and the tests call only the alias.
	 */
	@BeforeAll
	static void procedures() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String[] p : new String[][] { { "SCALE", "scale" }, { "SPLIT", "split" }, { "UPTO", "upTo" } })
				s.execute("CREATE ALIAS " + p[0] + " FOR 'com.cyvodex.jdbc.Procedures." + p[1] + "'");
			s.execute("CREATE TABLE NUMS (N INT)");
			s.executeUpdate("INSERT INTO NUMS VALUES (1), (2), (3), (4)");
		}
	}

	/**
	 * Consumes the result set to its end and joins each row's columns with single spaces, so a row
	 * of 3 and 9 becomes "3 9". An empty result set gives an empty list.
	 */
	static List<String> rows(ResultSet r) throws SQLException {
		List<String> rows = new ArrayList<>();
		while (r.next()) {
			String row = r.getString(1);
			for (int i = 2; i <= r.getMetaData().getColumnCount(); i++)
				row += " " + r.getString(i);
			rows.add(row);
		}
		return rows;
	}

	// J13: a Java procedure's IN (bound by name), INOUT and OUT parameters and its return value
	@Test
	void callsProcedureWithOutputs() throws SQLException {
		// Marker 1 is the return value and markers 2 to 4 are the procedure's arguments, so the
		// names count the arguments alone: P1 is marker 2 and P3 is marker 4.
		try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call SCALE(?, ?, ?)}")) {
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt("P1", 3);
			// Marker 3 is both set and registered as output, which makes it INOUT: it goes in as 5
			// and the test expects 15 back.
			cs.setInt(3, 5);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.registerOutParameter(4, Types.VARCHAR);
			assertFalse(cs.execute());
			assertEquals(18, cs.getInt(1));
			assertEquals(15, cs.getObject(3));
			assertEquals("x3", cs.getString("P3"));
		}
	}

	// J13: H2's built-in functions run through H2's own CALL; an unbound IN parameter fails the
	// call on the server, and the statement runs once it is bound
	@Test
	void builtInsAndUnboundParameter() throws SQLException {
		try (Connection c = connect(); CallableStatement abs = c.prepareCall("{? = call ABS(?)}");
				CallableStatement cs = c.prepareCall("{? = call SCALE(?, ?, ?)}")) {
			abs.registerOutParameter(1, Types.INTEGER);
			abs.setInt(2, -5);
			abs.execute();
			assertEquals(5, abs.getInt(1));
			cs.registerOutParameter(1, Types.INTEGER);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.registerOutParameter(4, Types.VARCHAR);
			// Marker 2 is still unbound here. The same statement runs once the value is set, so
			// the refusal leaves it usable.
			assertThrows(SQLException.class, cs::execute);
			cs.setInt(2, 2);
			cs.execute();
			assertEquals(2, cs.getInt(1)); // total was OUT only, so it started at 0
			assertEquals("x2", cs.getString(4));
		}
	}

	// J14: a procedure's two dynamic result sets in turn, through a CallableStatement (twice) and
	// through a plain Statement
	@Test
	void readsSeveralResultSets() throws SQLException {
		try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call SPLIT(?)}");
				Statement s = c.createStatement()) {
			cs.setInt(1, 3);
			assertTrue(cs.execute());
			// With 3 as the argument, the first set holds the NUMS values below 3 and the second
			// holds the rest with their squares, as the expected lists show.
			assertEquals(List.of("1", "2"), rows(cs.getResultSet()));
			assertTrue(cs.getMoreResults());
			assertEquals(List.of("3 9", "4 16"), rows(cs.getResultSet()));
			assertFalse(cs.getMoreResults());
			assertEquals(-1, cs.getUpdateCount());
			cs.setInt(1, 2); // run again: its results are read anew
			assertTrue(cs.execute());
			assertEquals(List.of("1"), rows(cs.getResultSet()));

			// The same call sent as a plain string gives the same two result sets. With 2 the
			// split point moves, so the second set has three rows.
			assertTrue(s.execute("{call SPLIT(2)}"));
			assertEquals(List.of("1"), rows(s.getResultSet()));
			assertTrue(s.getMoreResults());
			assertEquals(List.of("2 4", "3 9", "4 16"), rows(s.getResultSet()));
			assertFalse(s.getMoreResults());
		}
	}

	// J21: a result set the server holds by object reference, as a result-set output and through
	// getIRISResultSet; an output of several blocks is read alongside another query
	@Test
	void readsResultSetByObjectReference() throws SQLException {
		try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call UPTO(?)}")) {
			// Types.OTHER asks for the result set itself as the output. getObject then gives a
			// ResultSet, and getString gives the reference that getIRISResultSet turns back into
			// one.
			cs.registerOutParameter(1, Types.OTHER);
			cs.setInt(2, 2);
			cs.execute();
			assertEquals(List.of("1", "2"), rows((ResultSet) cs.getObject(1)));
			cs.setInt(2, 3);
			cs.execute();
			assertEquals(List.of("1", "2", "3"), rows(c.unwrap(IRISConnection.class).getIRISResultSet(cs.getString(1))));
			// 20000 rows make the output span several blocks. At row 2 another query runs on the
			// same connection, and the count reaching 20000 shows the later blocks still arrive in
			// order after it.
			cs.setInt(2, 20000);
			cs.execute();
			ResultSet g = (ResultSet) cs.getObject(1);
			int n = 0;
			try (Statement s = c.createStatement()) {
				while (g.next()) {
					assertEquals(++n, g.getInt(1));
					if (n == 2) {
						ResultSet r = s.executeQuery("SELECT 6 * 7");
						assertTrue(r.next());
						assertEquals(42, r.getInt(1));
					}
				}
			}
			assertEquals(20000, n);
		}
	}
}
