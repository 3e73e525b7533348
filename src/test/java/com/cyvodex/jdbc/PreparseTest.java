/*
 * Checks how the driver treats SQL text before sending it: whether a text counts as a query or an
 * update, which literals it sends as positional parameters, and how it reuses cached server
 * cursors for repeated text. The cursor test turns on a wire log by appending a path to the URL,
 * then compares the order of request types that sent reads from it. forgetCursors makes the server
 * drop its cursors while the driver still holds them, which forces the fallback path.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PreparseTest extends StandIn {

	// J9: the statement type decides which execute calls take the text
	@Test
	void classifiesStatements() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			assertFalse(s.execute("CREATE TABLE Kind (Id INT)"));
			assertFalse(s.execute("INSERT INTO Kind VALUES (1)"));
			// A plain select, one behind a comment and a parenthesis, and one that opens with WITH
			// must all count as queries.
			for (String q : new String[] { "SELECT Id FROM Kind", " /* first */ (SELECT Id FROM Kind)",
					"WITH K AS (SELECT Id FROM Kind) SELECT Id FROM K" }) {
				assertTrue(s.execute(q), q);
				assertTrue(s.getResultSet().next(), q);
			}
			// Running an update through executeQuery, or a query through executeUpdate, fails with
			// SQLState 24000 and changes nothing; the DELETE below still finds its one row.
			assertEquals("24000", assertThrows(SQLException.class, () -> s.executeQuery("DELETE FROM Kind")).getSQLState());
			assertEquals("24000", assertThrows(SQLException.class, () -> s.executeUpdate("SELECT Id FROM Kind")).getSQLState());
			assertEquals(1, s.executeUpdate("DELETE FROM Kind"));
			assertFalse(s.execute("DROP TABLE Kind"));
		}
	}

	// J9: literals of DML go to the server as parameters by position; quoted text and the select
	// list keep theirs
	@Test
	void replacesLiterals() throws SQLException {
		try (Connection c = connect(); IRISStatement s = c.createStatement().unwrap(IRISStatement.class)) {
			s.executeUpdate("CREATE TABLE Fruit (Id INT, Name VARCHAR(20))");
			assertEquals(3, s.executeUpdate("INSERT INTO Fruit VALUES (1, 'it''s'), (2, 'pear'), (3, 'x = 1')"));
			// Keys are parameter positions from 1. Integers come back as Long, a doubled quote
			// becomes one quote, and the = inside a string is left as text.
			assertEquals(Map.of(1, 1L, 2, "it's", 3, 2L, 4, "pear", 5, 3L, 6, "x = 1"), s.getReplacedLiterals());
			ResultSet r = s.executeQuery("SELECT Name, 'Id = 9' FROM Fruit WHERE Id BETWEEN 1 AND 1.5 OR Name LIKE 'p%' ORDER BY Id");
			// The quoted 'Id = 9' in the select list stays in the text, so only 1, 1.5 and 'p%'
			// from the WHERE clause are replaced; 1.5 becomes a BigDecimal.
			assertEquals(Map.of(1, 1L, 2, new java.math.BigDecimal("1.5"), 3, "p%"), s.getReplacedLiterals());
			assertTrue(r.next());
			assertEquals("it's", r.getString(1));
			assertEquals("Id = 9", r.getString(2));
			assertTrue(r.next());
			assertEquals("pear", r.getString(1));
			assertFalse(r.next());
		}
	}

	// J9: the same text runs again on its cached cursor (PU, PQ), each time with its own literals;
	// when the server has forgotten the cursor (404) the driver runs the text directly again
	@Test
	void reusesCursorsAndFallsBackOn404() throws Exception {
		Path log = Files.createTempFile("cache", ".log");
		// The path after the URL turns on the wire log that sent reads at the end.
		try (Connection c = DriverManager.getConnection(url + "/" + log, USER_NAME, PASSWORD); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Counter (N INT)");
			for (int i = 1; i <= 3; i++) {
				if (i == 3)
					forgetCursors(c);
				assertEquals(1, s.executeUpdate("INSERT INTO Counter VALUES (" + i + ")"));
			}
			for (int i = 1; i <= 3; i++) {
				if (i == 3)
					forgetCursors(c);
				ResultSet r = s.executeQuery("SELECT N * 10 FROM Counter WHERE N = " + i);
				assertTrue(r.next());
				assertEquals(10 * i, r.getInt(1));
				assertFalse(r.next());
			}
			// Keeps only the DU, DQ, PU, PQ and UC request types and drops everything else the log
			// shows.
			List<String> run = sent(log).stream().filter(t -> t.matches("[DP][QU]|UC")).collect(Collectors.toList());
			// The first DU is the CREATE. Each loop then runs directly (D), then on the cached
			// cursor (P). Before the third round comes UC, so the P try is refused and the driver
			// reruns the text directly.
			assertEquals(List.of("DU", "DU", "PU", "UC", "PU", "DU", "DQ", "PQ", "UC", "PQ", "DQ"), run);
		} finally {
			Files.delete(log);
		}
	}

	// Makes the server drop every cursor of the session while the driver still caches them: the
	// UC with count 0 that IRISConnection.clearCache sends, without clearing the driver's cache.
	private static void forgetCursors(Connection c) throws SQLException {
		IRISConnection ic = c.unwrap(IRISConnection.class);
		// The header, the count 0 and the send all happen while holding messageCount's monitor.
		synchronized (ic.messageCount) {
			ic.outMessage.wire.writeHeader(IRISConnection.UPDATE_CACHE);
			ic.outMessage.wire.set(0);
			ic.outMessage.send(ic.messageCount.getCount());
		}
	}
}
