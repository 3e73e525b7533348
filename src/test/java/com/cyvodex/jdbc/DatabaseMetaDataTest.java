/*
 * Builds small schemas with keys, an index, a view and an alias, then checks the DatabaseMetaData
 * answers. It also checks how a metadata result set shares the connection with other work.
 * column() turns one named column of a result set into a list, reading the set to its end. The
 * last test drops an unread result set whose next block is still due and forces its collection.
 * Later calls on the connection must still get their own answers.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseMetaDataTest extends StandIn {

	/**
	 * Keeps the order of the rows as received, so the expected lists also check ordering.
	 */
	static List<String> column(ResultSet r, String name) throws SQLException {
		List<String> v = new ArrayList<>();
		while (r.next()) v.add(r.getString(name));
		return v;
	}

	// J19: on tables with a primary key, a foreign key and an index, the metadata result sets hold
	// the server's rows, and the other answers come from the connection
	@Test
	void describesTablesKeysIndexesTypesSchemasAndProcedures() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Dept (Id INT PRIMARY KEY, Name VARCHAR(20))");
			s.executeUpdate("CREATE TABLE Emp (Id INT PRIMARY KEY, Dept INT REFERENCES Dept(Id), Name VARCHAR(30) NOT NULL)");
			s.executeUpdate("CREATE INDEX EmpName ON Emp(Name)");
			s.executeUpdate("CREATE ALIAS Twice AS 'int twice(int x) { return 2 * x; }'");
			DatabaseMetaData md = c.getMetaData();
			// The two tables come back in name order. A null schema and null types with an exact
			// name find only Emp.
			assertEquals(List.of("Dept", "Emp"), column(md.getTables(null, "PUBLIC", "%", new String[] {"TABLE"}), "TABLE_NAME"));
			assertEquals(List.of("Emp"), column(md.getTables(null, null, "Emp", null), "TABLE_NAME"));

			// Emp has three columns: Id, then Dept, which is skipped, then Name.
			ResultSet r = md.getColumns(null, "PUBLIC", "Emp", "%");
			assertTrue(r.next());
			assertEquals("Id", r.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, r.getInt("DATA_TYPE"));
			assertTrue(r.next());
			assertTrue(r.next());
			// Index 4 is COLUMN_NAME in the JDBC column layout of getColumns.
			assertEquals("Name", r.getString(4));
			assertEquals(30, r.getInt("COLUMN_SIZE"));
			// NOT NULL makes Name columnNoNulls, VARCHAR(30) gives its size of 30, and it is third
			// in the table.
			assertEquals(DatabaseMetaData.columnNoNulls, r.getInt("NULLABLE"));
			assertEquals(3, r.getInt("ORDINAL_POSITION"));
			assertFalse(r.next());

			r = md.getPrimaryKeys(null, "PUBLIC", "Emp");
			assertTrue(r.next());
			assertEquals("Id", r.getString("COLUMN_NAME"));
			assertEquals(1, r.getShort("KEY_SEQ"));
			assertFalse(r.next());
			// The foreign key column is named Dept and points at Dept.Id, so PKTABLE_NAME and
			// FKCOLUMN_NAME both read Dept.
			r = md.getImportedKeys(null, "PUBLIC", "Emp");
			assertTrue(r.next());
			assertEquals("Dept", r.getString("PKTABLE_NAME"));
			assertEquals("Id", r.getString("PKCOLUMN_NAME"));
			assertEquals("Dept", r.getString("FKCOLUMN_NAME"));
			assertFalse(r.next());
			// With unique false every index appears, the primary key's among them, so EmpName has
			// to be found by scanning for it.
			r = md.getIndexInfo(null, "PUBLIC", "Emp", false, false);
			boolean found = false;
			while (r.next()) {
				if (r.getString("INDEX_NAME").equals("EmpName")) {
					found = true;
					assertEquals("Name", r.getString("COLUMN_NAME"));
					assertTrue(r.getBoolean("NON_UNIQUE"));
				}
			}
			assertTrue(found);
			List<String> unique = column(md.getIndexInfo(null, "PUBLIC", "Emp", true, false), "INDEX_NAME");
			// With unique true the list must still hold an index, the primary key's, but not the
			// non-unique EmpName.
			assertFalse(unique.isEmpty() || unique.contains("EmpName"));

			assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("INTEGER"));
			assertTrue(column(md.getSchemas(), "TABLE_SCHEM").containsAll(List.of("INFORMATION_SCHEMA", "PUBLIC")));
			assertEquals(List.of("Twice"), column(md.getProcedures(null, "PUBLIC", "%"), "PROCEDURE_NAME"));
			assertEquals(url, md.getURL());
			assertEquals(USER_NAME, md.getUserName());
		}
	}

	// J19: a null table-types array gives every type, a given one only those; an answer longer
	// than one block comes whole through the fetches that follow, also while each of its rows runs
	// a query on the same connection
	@Test
	void filtersTableTypesAndFetchesLongAnswersInBlocks() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE SCHEMA Kinds");
			s.executeUpdate("CREATE TABLE Kinds.Base (Id INT)");
			s.executeUpdate("CREATE VIEW Kinds.Shown AS SELECT Id FROM Kinds.Base");
			DatabaseMetaData md = c.getMetaData();
			assertEquals(List.of("Base", "Shown"), column(md.getTables(null, "Kinds", "%", null), "TABLE_NAME"));
			assertEquals(List.of("Shown"), column(md.getTables(null, "Kinds", "%", new String[] {"VIEW"}), "TABLE_NAME"));

			// A small prefetch size makes both the count query and the getColumns answer span
			// several blocks.
			c.unwrap(IRISConnection.class).setQueryPrefetchSize(512);
			ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS");
			assertTrue(r.next());
			int all = r.getInt(1), seen = 0;
			PreparedStatement p = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = ?");
			// Each row of the metadata answer runs another query on the same connection before the
			// next row is read, so the remaining blocks must be fetched around those queries. seen
			// must end equal to the count taken before.
			for (ResultSet cols = md.getColumns(null, null, "%", "%"); cols.next(); seen++) {
				p.setString(1, cols.getString("COLUMN_NAME"));
				r = p.executeQuery();
				assertTrue(r.next());
				assertTrue(r.getInt(1) > 0);
			}
			assertEquals(all, seen);
		}
	}

	// J19: a metadata result set dropped unread, with its next block still on the way, and
	// collected: the next statement, or the next session call, on the connection still gets its
	// own answer
	@Test
	void aCollectedResultSetLeavesItsPendingBlock() throws Exception {
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("SELECT ? * 2")) {
			c.unwrap(IRISConnection.class).setQueryPrefetchSize(512);
			dropUnread(c);
			// After the drop, the next answer read must be 21 * 2 = 42 and not the dropped set's
			// pending block.
			p.setInt(1, 21);
			ResultSet r = p.executeQuery();
			assertTrue(r.next());
			assertEquals(42, r.getInt(1));
			dropUnread(c);
			assertFalse(c.unwrap(IRISConnection.class).inTransaction());
		}
	}

	static void dropUnread(Connection c) throws Exception {
		// Holds the metadata result set only through a WeakReference, so it is garbage at once and
		// unread past its first block.
		WeakReference<ResultSet> dropped = new WeakReference<>(c.getMetaData().getColumns(null, null, "%", "%"));
		// Calls System.gc up to 100 times, 10 ms apart, until the reference clears. The assertion
		// fails the test if collection never happens.
		for (int i = 0; i < 100 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(dropped.get());
	}
}
