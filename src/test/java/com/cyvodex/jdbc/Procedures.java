/*
 * Java bodies of the stored procedures that CallTest calls through H2 aliases. INOUT and OUT
 * arguments arrive as one-element arrays, and result sets go back either through ResultSet arrays
 * or as the return value.
 */
package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Stored procedures of CallTest: H2 aliases on these methods, run by the stand-in.
public class Procedures {

	// {? = call SCALE(factor, total INOUT, label OUT)}: total times factor, a label, and their sum
	public static int scale(int factor, int[] total, String[] label) {
		// total[0] is both the input and, once scaled, the INOUT output. For example, factor 3 and
		// total 4 give total 12, label x3, and a return of 15.
		total[0] *= factor;
		label[0] = "x" + factor;
		return total[0] + factor;
	}

	// {call SPLIT(limit)}: the numbers below limit, then those from it on with their squares
	public static void split(Connection c, int limit, ResultSet[] below, ResultSet[] above) throws SQLException {
		below[0] = query(c, "SELECT N FROM NUMS WHERE N < ? ORDER BY N", limit);
		above[0] = query(c, "SELECT N, N * N FROM NUMS WHERE N >= ? ORDER BY N", limit);
	}

	// {? = call UPTO(n)}: 1 to n, a result set the server holds by object reference
	public static ResultSet upTo(Connection c, int n) throws SQLException {
		return query(c, "SELECT X FROM SYSTEM_RANGE(1, ?)", n);
	}

	private static ResultSet query(Connection c, String sql, int n) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		ps.setInt(1, n);
		return ps.executeQuery();
	}
}
