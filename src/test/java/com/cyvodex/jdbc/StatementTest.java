/*
 * Runs SQL text through plain Statements. One test writes a row of every common column type and a
 * row of nulls, then reads them back through typed getters, getObject and wasNull, checking
 * execute, update counts and column metadata along the way. The other test reads a 5000-row result
 * that needs several fetch requests, runs another statement in the middle, and checks setMaxRows.
 * The wire log named after the URL is read with sent to count the fetch requests.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StatementTest extends StandIn {

	// J8: updates count their rows, execute tells a query from an update, and a row of every
	// column type reads back through each getter, then a row of nulls through wasNull; a sum and an
	// average keep their fractions
	@Test
	void runsSqlTextAndReadsEveryType() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Kinds (I INT, L BIGINT, S SMALLINT, B TINYINT, D DOUBLE, F REAL, N DECIMAL(10,3),"
					+ " BO BOOLEAN, DT DATE, TM TIME, TS TIMESTAMP, BY VARBINARY(8), V VARCHAR(20))");
			assertEquals(1, s.executeUpdate("INSERT INTO Kinds VALUES (-7, 9000000000, 300, 12, 2.5, 0.25, 123.456, TRUE,"
					+ " DATE '2024-02-29', TIME '13:45:06', TIMESTAMP '2024-02-29 13:45:06.5', X'00FF10', 'Gr\u00FC\u00DFe \u4E2D')"));
			// The second row sets only I, which leaves the other columns null for the wasNull
			// checks.
			assertFalse(s.execute("INSERT INTO Kinds (I) VALUES (1)"));
			assertNull(s.getResultSet());
			assertEquals(1, s.getUpdateCount());
			// Both rows match, so the count is 2, and S becomes 301 in row 1.
			assertEquals(2, s.executeUpdate("UPDATE Kinds SET S = S + 1"));

			assertTrue(s.execute("SELECT * FROM Kinds ORDER BY I"));
			// After a query, getUpdateCount is -1.
			assertEquals(-1, s.getUpdateCount());
			ResultSet r = s.getResultSet();
			ResultSetMetaData md = r.getMetaData();
			assertEquals(13, md.getColumnCount());
			int[] types = { Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.DOUBLE, Types.REAL, Types.DECIMAL,
					Types.BIT, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARBINARY, Types.VARCHAR };
			String[] names = { "I", "L", "S", "B", "D", "F", "N", "BO", "DT", "TM", "TS", "BY", "V" };
			for (int i = 1; i <= 13; i++) {
				assertEquals(names[i - 1], md.getColumnName(i));
				assertEquals(types[i - 1], md.getColumnType(i), names[i - 1]);
			}
			// findColumn ignores case: ts finds TS at position 11.
			assertEquals(11, r.findColumn("ts"));

			assertTrue(r.next());
			assertEquals(-7, r.getInt("I"));
			assertEquals("-7", r.getString(1));
			assertEquals(9000000000L, r.getLong("L"));
			// The stored 300 plus 1 from the UPDATE.
			assertEquals(301, r.getShort("S"));
			assertEquals(12, r.getByte("B"));
			assertEquals(2.5, r.getDouble("D"));
			assertEquals(0.25f, r.getFloat("F"));
			assertEquals(new BigDecimal("123.456"), r.getBigDecimal("N"));
			// getInt on a decimal drops the fraction, so 123.456 gives 123.
			assertEquals(123, r.getInt("N"));
			assertTrue(r.getBoolean("BO"));
			assertEquals(Date.valueOf("2024-02-29"), r.getDate("DT"));
			assertEquals(Time.valueOf("13:45:06"), r.getTime("TM"));
			assertEquals(Timestamp.valueOf("2024-02-29 13:45:06.5"), r.getTimestamp("TS"));
			assertArrayEquals(new byte[] { 0, -1, 0x10 }, r.getBytes("BY"));
			assertEquals("Gr\u00FC\u00DFe \u4E2D", r.getString("V"));
			// getObject gives a Long for BIGINT, so it equals 9000000000L; DECIMAL gives a
			// BigDecimal and DATE a Date.
			assertEquals(9000000000L, r.getObject("L"));
			assertEquals(new BigDecimal("123.456"), r.getObject("N"));
			assertEquals(Date.valueOf("2024-02-29"), r.getObject("DT"));
			// wasNull refers to the last getter, getObject of DT, which was not null.
			assertFalse(r.wasNull());

			assertTrue(r.next());
			assertEquals(1, r.getInt("I"));
			assertFalse(r.wasNull());
			// A null BIGINT reads as 0, and only wasNull tells it apart from a real zero;
			// getBoolean likewise returns false for null.
			assertEquals(0, r.getLong("L"));
			assertTrue(r.wasNull());
			assertNull(r.getString("V"));
			assertTrue(r.wasNull());
			assertNull(r.getObject("D"));
			assertNull(r.getBytes("BY"));
			assertNull(r.getTimestamp("TS"));
			assertFalse(r.getBoolean("BO"));
			assertTrue(r.wasNull());
			assertFalse(r.next());
			r = s.executeQuery("SELECT SUM(D), AVG(D) FROM Kinds");
			assertTrue(r.next());
			// Only row 1 has a D, and SQL aggregates skip nulls, so the sum and the average are
			// both 2.5. The check is that the string, BigDecimal and object forms each print as
			// 2.5.
			assertEquals("2.5 2.5 2.5", r.getString(1) + " " + r.getBigDecimal(2) + " " + r.getObject(1));
		}
	}

	// J8: a result of several FD blocks reads in order, also with another statement run between
	// two blocks; setMaxRows cuts a result short
	@Test
	void readsLongResultInBlocksAndStopsAtMaxRows() throws Exception {
		Path log = Files.createTempFile("fetch", ".log");
		// The path after the URL turns on the wire log that sent reads below.
		try (Connection c = DriverManager.getConnection(url + "/" + log, USER_NAME, PASSWORD);
				Statement s = c.createStatement(); Statement other = c.createStatement()) {
			ResultSet r = s.executeQuery("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 5000)");
			for (int i = 1; i <= 5000; i++) {
				assertTrue(r.next());
				assertEquals(i, r.getInt(1));
				assertEquals("row " + i, r.getString(2));
				// Halfway through, the other statement runs on the same connection, and r must
				// still go on at 2501 afterward.
				if (i == 2500) {
					ResultSet o = other.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 77)");
					assertTrue(o.next());
					assertEquals(77, o.getInt(1));
				}
			}
			assertFalse(r.next());
			// More than two FD requests show that the rows arrived in several blocks.
			assertTrue(Collections.frequency(sent(log), "FD") > 2);

			// The limit applies to the next query: of 5000 rows, only 1 to 3 come back.
			s.setMaxRows(3);
			r = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 5000)");
			int n = 0;
			while (r.next())
				assertEquals(++n, r.getInt(1));
			assertEquals(3, n);
		} finally {
			Files.delete(log);
		}
	}
}
