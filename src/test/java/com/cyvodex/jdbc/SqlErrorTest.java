/*
 * Each case forces a driver or server error through fails, which checks the SQLState, the vendor
 * code and part of the message. A further statement then runs on the same connection to show the
 * session goes on.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// The error paths under J8-J10: the server's text and code reach the caller, and the session
// goes on after them.
class SqlErrorTest extends StandIn {

	/**
	 * Only containment of text in the message is checked, not equality. The exception is returned
	 * so a caller can check more.
	 */
	private static SQLException fails(Executable x, String state, int code, String text) {
		SQLException e = assertThrows(SQLException.class, x);
		assertEquals(state, e.getSQLState());
		assertEquals(code, e.getErrorCode());
		assertTrue(e.getMessage().contains(text), e.getMessage());
		return e;
	}

	// a syntax error comes back with the server's message for the text (code 1, SQLState 37000)
	@Test
	void syntaxErrorCarriesServerMessage() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// In the expected text, [*] marks where the server found the error inside the echoed
			// SQL.
			fails(() -> s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 2) ORDER X"), "37000", 1, "[*]ORDER X");
			fails(() -> s.executeUpdate("CREATE TABLEE T (X INT)"), "37000", 1, "CREATE [*]TABLEE");
			ResultSet r = s.executeQuery("SELECT 'still here'");
			assertTrue(r.next());
			assertEquals("still here", r.getString(1));
		}
	}

	// a missing table is code 30 (SQLState S0002) whether the text is run or prepared
	@Test
	void missingTableIsCode30() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			fails(() -> s.executeQuery("SELECT * FROM Nowhere"), "S0002", 30, "Nowhere");
			fails(() -> s.executeUpdate("DELETE FROM Nowhere WHERE 1 = 1"), "S0002", 30, "Nowhere");
			// The missing table is already reported by prepareStatement, before any execute.
			fails(() -> c.prepareStatement("UPDATE Nowhere SET A = ?"), "S0002", 30, "Nowhere");
			// A CREATE counts 0 rows, and succeeding shows the connection still works after three
			// errors.
			assertEquals(0, s.executeUpdate("CREATE TABLE Somewhere (A INT)"));
		}
	}

	// parameters beyond the statement's markers, and markers in a plain Statement, are refused
	@Test
	void wrongParameterCount() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement(); PreparedStatement p = c.prepareStatement("SELECT ? || ?")) {
			// Index 3 is refused when it is set, because the statement has only two markers.
			fails(() -> p.setString(3, "x"), "S1002", 463, "Invalid parameter number: 3");
			// A plain Statement rejects ? markers; the code 7001 matches the SQLState.
			fails(() -> s.executeQuery("SELECT ? || ?"), "07001", 7001, "Parameters not allowed in Statement class.");
			p.setString(1, "a");
			p.setString(2, "b");
			ResultSet r = p.executeQuery();
			assertTrue(r.next());
			assertEquals("ab", r.getString(1));
		}
	}
}
