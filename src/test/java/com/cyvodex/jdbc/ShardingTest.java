/*
 * Runs the driver against a master server that spreads sharded tables over two data servers, then
 * reads each data server directly to see where every row went. owner recomputes the key hash on
 * the test side so placement can be checked row by row, and rows reads one table from one data
 * server. The tests cover a single-column and a two-column hashed key, round-robin tables, a
 * failing row in a batch, a key that follows another table's ids, and a row refused before it
 * enters the batch.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.stub.StandInServer;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ShardingTest extends StandIn {
	/**
	 * The data servers start before the master so their addresses can be handed to it. An index
	 * here matches the result of owner and the same index in dataUrls.
	 */
	static final StandInServer[] data = new StandInServer[2];
	static final String[] dataUrls = new String[2];

	// The master stand-in of these tests shards over two data stand-ins (it hides StandIn's start and stop).
	@BeforeAll
	static void startServer() throws Exception {
		String[] addresses = new String[data.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new StandInServer(USER_NAME, PASSWORD, "USER");
			// Port 0 lets the server take a free port, which start returns.
			addresses[i] = "127.0.0.1:" + data[i].start(0) + "/USER";
			dataUrls[i] = "jdbc:IRIS://" + addresses[i];
		}
		server = new StandInServer(USER_NAME, PASSWORD, "USER").withDataServers(addresses);
		url = "jdbc:IRIS://127.0.0.1:" + server.start(0) + "/USER";
	}

	@AfterAll
	static void stopServer() {
		server.stop();
		for (StandInServer d : data)
			d.stop();
	}

	// The data server that owns a key: CRC32 of " " + each key value in upper case without trailing
	// blanks, in 2048 buckets split evenly between the two data servers.
	static int owner(Object... key) {
		CRC32 crc = new CRC32();
		for (Object k : key)
			crc.update((" " + (k == null ? "" : k.toString().toUpperCase().stripTrailing())).getBytes());
		// getValue is the unsigned 32-bit value, so the remainder runs 0 to 2047, and buckets 0 to
		// 1023 go to server 0.
		return crc.getValue() % 2048 < 1024 ? 0 : 1;
	}

	// The rows of a table on one data server, each its columns joined by '|'.
	static List<String> rows(int server, String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(dataUrls[server], USER_NAME, PASSWORD);
				Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next())
				rows.add(r.getString(1) + "|" + r.getString(2));
		}
		return rows;
	}

	// J27: single-row inserts and a batch land on the data server that the key's hash picks
	@Test
	void insertsLandOnTheShardOfTheirKey() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T1 (ID INT PRIMARY KEY, K VARCHAR(20), V INT, SHARD KEY (K))");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T1 (ID, K, V) VALUES (?, ?, ?)")) {
				// Preparing an insert into a table with a shard key yields the sharded statement
				// class.
				assertInstanceOf(IRISPreparedShardedStatement.class, p);
				for (int i = 0; i < 300; i++) {
					p.setInt(1, i);
					// 37 distinct keys over 300 rows, so keys repeat and the rows should reach
					// both servers.
					p.setString(2, "key" + i % 37);
					p.setInt(3, i * 2);
					// The first three rows go singly through executeUpdate and the other 297
					// through one batch, so both paths are checked.
					if (i < 3)
						assertEquals(1, p.executeUpdate());
					else
						p.addBatch();
				}
				for (int n : p.executeBatch())
					assertEquals(1, n);
			}
		}
		int total = 0;
		for (int d = 0; d < 2; d++) {
			List<String> rows = rows(d, "SELECT ID, K FROM T1");
			assertFalse(rows.isEmpty());
			for (String row : rows)
				assertEquals(d, owner(row.split("\\|")[1]), row);
			total += rows.size();
		}
		assertEquals(300, total);
	}

	// J27: a two-column key hashes its fields in key order, a null field as blank
	@Test
	void twoColumnKeyHashesInKeyOrder() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T2 (A INT, B VARCHAR(20), SHARD KEY (B, A))");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T2 (A, B) VALUES (?, ?)")) {
				for (int i = 0; i < 200; i++) {
					p.setInt(1, i);
					// Every tenth B is null, which checks that a null field hashes as a blank; the
					// other values cycle through seven strings.
					p.setString(2, i % 10 == 0 ? null : "b" + i % 7);
					p.addBatch();
				}
				assertEquals(200, p.executeBatch().length);
			}
		}
		int total = 0;
		for (int d = 0; d < 2; d++)
			for (String row : rows(d, "SELECT A, B FROM T2")) {
				String[] f = row.split("\\|");
				// rows writes a SQL NULL as the text null, so it is turned back into null here.
				// The fields are then passed B first, then A, as the key declares.
				assertEquals(d, owner("null".equals(f[1]) ? null : f[1], f[0]), row);
				total++;
			}
		assertEquals(200, total);
	}

	// J27: a table without a shard key takes its rows in turn, whatever they hold
	@Test
	void tableWithoutKeyIsRoundRobin() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T3 (ID INT, V VARCHAR(10)) SHARD");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T3 VALUES (?, 'x')")) {
				for (int i = 0; i < 10; i++) {
					p.setInt(1, i);
					p.addBatch();
				}
				p.executeBatch();
			}
		}
		// Rows alternate starting at server 0, so row i lands on server i % 2 whatever its ID
		// holds.
		assertEquals(List.of("0|x", "2|x", "4|x", "6|x", "8|x"), rows(0, "SELECT ID, V FROM T3 ORDER BY ID"));
		assertEquals(List.of("1|x", "3|x", "5|x", "7|x", "9|x"), rows(1, "SELECT ID, V FROM T3 ORDER BY ID"));
	}

	// J27: a row that fails on its shard fails the batch; the other rows keep their counts
	@Test
	void failedRowGivesBatchUpdateException() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T4 (Id INT PRIMARY KEY, Kx INT, SHARD KEY (Kx))");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T4 VALUES (?, ?)")) {
				// Id 1 comes twice, so the third row breaks the primary key; all rows share Kx 5
				// and so one shard.
				for (int id : new int[] { 1, 2, 1, 3 }) {
					p.setInt(1, id);
					p.setInt(2, 5);
					p.addBatch();
				}
				BatchUpdateException e = assertThrows(BatchUpdateException.class, p::executeBatch);
				// The failed row reports EXECUTE_FAILED while the row after it still reports 1, so
				// the batch went on past the failure.
				assertArrayEquals(new int[] { 1, 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
			}
		}
		// Only the three distinct ids are stored, all on the server that owner(5) gives.
		assertEquals(List.of("1|5", "2|5", "3|5"), rows(owner(5), "SELECT Id, Kx FROM T4 ORDER BY Id"));
	}

	// J27: a key that holds ids of another table goes to the data server that holds the id, by the server's
	// map of id ranges, which the reply only names and which comes a few ranges at a time
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void foreignIdGoesWhereItsIdIs() throws SQLException {
		for (int d = 0; d < 2; d++) // ids 7, 207, 407 on data server 0; 107, 307, 507 on 1
			try (Connection c = DriverManager.getConnection(dataUrls[d], USER_NAME, PASSWORD); Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE O5 (ID INT)");
				try (PreparedStatement p = c.prepareStatement("INSERT INTO O5 VALUES (?)")) {
					for (int h = d; h < 6; h += 2) {
						p.setInt(1, h * 100 + 7);
						p.executeUpdate();
					}
				}
			}
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T5 (OID INT, V INT, SHARD KEY (OID) COSHARD WITH O5)");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T5 VALUES (?, ?)")) {
				for (int h = 0; h < 6; h++) {
					p.setInt(1, h * 100 + 7);
					p.setInt(2, h);
					p.addBatch();
				}
				p.executeBatch();
			}
		}
		// Rows follow where their OID sits in O5, not its hash. V is h, so the even-h rows are the
		// ones on server 0.
		assertEquals(List.of("7|0", "207|2", "407|4"), rows(0, "SELECT OID, V FROM T5 ORDER BY OID"));
		assertEquals(List.of("107|1", "307|3", "507|5"), rows(1, "SELECT OID, V FROM T5 ORDER BY OID"));
	}

	// J27: a row whose value its shard's statement refuses stays out of the batch, and the rows after it keep their counts
	@Test
	void refusedRowStaysOutOfTheBatch() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE T6 (K INT, N INT, B BLOB, SHARD KEY (K))");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO T6 VALUES (?, ?, ?)")) {
				for (int n = 1; n <= 4; n++) {
					p.setInt(1, 5);
					p.setInt(2, n);
					if (n == 2) {
						p.setInt(3, n);
						// A plain int for the BLOB column is refused when the row is added, not at
						// executeBatch.
						assertThrows(SQLException.class, p::addBatch);
					} else {
						p.setObject(3, null);
						p.addBatch();
					}
				}
				// Only the three accepted rows entered the batch, so three counts come back.
				assertArrayEquals(new int[] { 1, 1, 1 }, p.executeBatch());
			}
		}
		assertEquals(List.of("5|1", "5|3", "5|4"), rows(owner(5), "SELECT K, N FROM T6 ORDER BY N"));
	}
}
