/*
 * Checks prepared statements against the server that the base class starts. One test binds a value
 * of each common SQL type, then a row of typed nulls. Before anything runs, it checks the
 * parameter and column metadata that each statement reports, then reads the values back through
 * two parameterised queries. The other test checks that clearParameters leaves a statement
 * unrunnable until every marker is bound again.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class PreparedStatementTest extends StandIn {
	/**
	 * Non-ASCII text that is both stored and used in a WHERE comparison, so it must come back
	 * unchanged for the query to find the row.
	 */
	static final String TEXT = "Gr\u00FC\u00DFe \u4E2D\u6587 \u20AC";

	// J10: a parameter of each common type goes in, and comes back through a parameterised query;
	// both statements describe their parameters and columns before they run
	@Test
	void bindsEveryTypeAndReadsItBack() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE P (I INT, L BIGINT, D DOUBLE, N DECIMAL(12,4), V VARCHAR(30), DT DATE, TM TIME,"
					+ " TS TIMESTAMP, BY VARBINARY(8), BO BOOLEAN)");
			PreparedStatement ins = c.prepareStatement("INSERT INTO P VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Expected JDBC types in table order. Index i-1 is parameter i of the insert. The
			// query selects every column except I, so index i is column i of that query. BOOLEAN
			// is expected to report as BIT.
			int[] types = { Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.DATE, Types.TIME,
					Types.TIMESTAMP, Types.VARBINARY, Types.BIT };
			ParameterMetaData pm = ins.getParameterMetaData();
			assertEquals(10, pm.getParameterCount());
			for (int i = 1; i <= 10; i++)
				assertEquals(types[i - 1], pm.getParameterType(i), "parameter " + i);
			ins.setInt(1, 1);
			ins.setLong(2, -9000000000L);
			ins.setDouble(3, 0.125);
			ins.setBigDecimal(4, new BigDecimal("-12.3456"));
			ins.setString(5, TEXT);
			ins.setDate(6, Date.valueOf("1999-12-31"));
			ins.setTime(7, Time.valueOf("23:59:58"));
			ins.setTimestamp(8, Timestamp.valueOf("2000-01-01 00:00:01.25"));
			ins.setBytes(9, new byte[] { 1, -128, 0 });
			ins.setBoolean(10, true);
			assertEquals(1, ins.executeUpdate());
			ins.setInt(1, 2);
			for (int i = 2; i <= 10; i++)
				ins.setNull(i, types[i - 1]);
			// execute returns false for an update, and the row count is then read from
			// getUpdateCount.
			assertFalse(ins.execute());
			assertEquals(1, ins.getUpdateCount());

			PreparedStatement q = c.prepareStatement("SELECT L, D, N, V, DT, TM, TS, BY, BO FROM P WHERE I = ? AND V = ?");
			// The metadata is asked for before any parameter is bound or the query runs.
			ResultSetMetaData md = q.getMetaData();
			assertEquals(9, md.getColumnCount());
			for (int i = 1; i <= 9; i++)
				assertEquals(types[i], md.getColumnType(i), md.getColumnName(i));
			assertEquals("TS", md.getColumnName(7));
			assertEquals(2, q.getParameterMetaData().getParameterCount());
			// Row 1 is found by its int and by the text, so the text must compare equal on the
			// server.
			q.setInt(1, 1);
			q.setString(2, TEXT);
			ResultSet r = q.executeQuery();
			assertTrue(r.next());
			assertEquals(-9000000000L, r.getLong(1));
			assertEquals(0.125, r.getDouble(2));
			assertEquals(new BigDecimal("-12.3456"), r.getBigDecimal(3));
			assertEquals(TEXT, r.getString(4));
			assertEquals(Date.valueOf("1999-12-31"), r.getDate(5));
			assertEquals(Time.valueOf("23:59:58"), r.getTime(6));
			assertEquals(Timestamp.valueOf("2000-01-01 00:00:01.25"), r.getTimestamp(7));
			assertArrayEquals(new byte[] { 1, -128, 0 }, r.getBytes(8));
			assertTrue(r.getBoolean(9));
			assertFalse(r.next());

			q = c.prepareStatement("SELECT L, V, BY FROM P WHERE I = ?");
			q.setInt(1, 2);
			assertTrue(q.execute());
			r = q.getResultSet();
			assertTrue(r.next());
			for (int i = 1; i <= 3; i++)
				assertNull(r.getObject(i));
			assertFalse(r.next());
		}
	}

	// J10: cleared parameters must be set again before the statement runs
	@Test
	void clearParametersUnbindsAll() throws SQLException {
		try (Connection c = connect(); PreparedStatement q = c.prepareStatement("SELECT ? + ?")) {
			q.setInt(1, 2);
			q.setInt(2, 3);
			// Both values are dropped, so rebinding only marker 1 still leaves marker 2 unset.
			q.clearParameters();
			q.setInt(1, 4);
			SQLException e = assertThrows(SQLException.class, q::executeQuery);
			assertEquals("Not all parameters bound/registered.", e.getMessage());
			assertEquals("07001", e.getSQLState());
			q.setInt(2, 5);
			ResultSet r = q.executeQuery();
			assertTrue(r.next());
			// The result is 4 + 5 from the second binding, which shows the cleared 2 + 3 were not
			// kept.
			assertEquals(9, r.getInt(1));
		}
	}
}
