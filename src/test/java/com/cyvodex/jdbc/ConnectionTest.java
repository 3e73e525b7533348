/*
 * Covers the connection layer: DataSource setup, the pooling DataSource and its listeners, wire
 * logging, session calls, two-factor and namespace lookups, transactions and cancelling. The
 * helpers at the top build DataSources aimed at the same server as url, read single values and
 * count rows. The pool tests rely on close() giving a connection back to its
 * IRISConnectionPoolDataSource, with getPoolCount() counting the idle ones. Two tests start their
 * own StandInServer, so they can stop it or switch two-factor on without touching the shared
 * server.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.stub.StandInServer;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

class ConnectionTest extends StandIn {

	static int port() {
		return Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
	}

	/**
	 * Generic, so an IRISConnectionPoolDataSource comes back as its own type. Fills in the host,
	 * port, namespace and credentials that match url.
	 */
	static <T extends IRISDataSource> T source(T ds) {
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(port());
		ds.setDatabaseName("USER");
		ds.setUser(USER_NAME);
		ds.setPassword(PASSWORD);
		return ds;
	}

	/**
	 * Fails the test if the query gives no row; otherwise returns the first column of the first
	 * row, closing the statement and the result set.
	 */
	static int one(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			assertTrue(r.next());
			return r.getInt(1);
		}
	}

	// Reads a query of many blocks to its end; the number of rows read.
	static int rows(Statement s) throws SQLException {
		return rows(s.executeQuery("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, 5000)"));
	}

	static int rows(ResultSet r) throws SQLException {
		int n = 0;
		while (r.next())
			n++;
		return n;
	}

	// Records the events it hears; on an error it closes the pooled connection, as a pool would.
	static ConnectionEventListener recorder(List<ConnectionEvent> heard) {
		return new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent e) {
				heard.add(e);
			}

			public void connectionErrorOccurred(ConnectionEvent e) {
				heard.add(e);
				// Closing must not throw here, even though the link behind the connection is
				// already broken.
				assertDoesNotThrow(((PooledConnection) e.getSource())::close);
			}
		};
	}

	// J2: a DataSource from its setters and one from a URL each give a session on the namespace
	@Test
	void connectsThroughDataSource() throws SQLException {
		IRISDataSource byUrl = new IRISDataSource();
		byUrl.setURL(url + "?username=" + USER_NAME + "&password=" + PASSWORD);
		try (Connection a = source(new IRISDataSource()).getConnection(); Connection b = byUrl.getConnection();
				Statement s = a.createStatement()) {
			// The table is created on a and read on b. The answer 7 * 6 = 42 shows both sessions
			// reach the same namespace.
			s.executeUpdate("CREATE TABLE Shared (N INT)");
			s.executeUpdate("INSERT INTO Shared VALUES (7)");
			assertEquals(42, one(b, "SELECT N * 6 FROM Shared"));
		}
	}

	// J2: a wrong password through a DataSource is refused with the server's 402
	@Test
	void dataSourceRefusesWrongPassword() {
		SQLException e = assertThrows(SQLException.class, () -> source(new IRISDataSource()).getConnection(USER_NAME, "wrong"));
		assertEquals("08S01", e.getSQLState());
		assertEquals(402, ((SQLException) e.getCause()).getErrorCode());
	}

	// J3: a closed pooled connection goes back to the pool and the next getConnection reuses it;
	// a listener of a pooled connection hears its logical connection close, and once removed, a
	// close goes on without one
	@Test
	void reusesPooledConnections() throws SQLException {
		IRISConnectionPoolDataSource cpds = source(new IRISConnectionPoolDataSource());
		Connection first = cpds.getConnection();
		// Closing a pooled logical connection puts it back idle, so the count goes to 1. The next
		// getConnection hands out that same object and takes the count back to 0.
		first.close();
		assertEquals(1, cpds.getPoolCount());
		Connection again = cpds.getConnection();
		assertSame(first, again);
		assertEquals(0, cpds.getPoolCount());
		assertEquals(42, one(again, "SELECT 6 * 7"));
		List<ConnectionEvent> heard = new ArrayList<>();
		PooledConnection pc = cpds.getPooledConnection();
		pc.addConnectionEventListener(recorder(heard));
		pc.getConnection().close();
		assertEquals(1, heard.size());
		assertSame(pc, heard.get(0).getSource());
		assertNull(heard.get(0).getSQLException());
		pc.removeConnectionEventListener(null);
		pc.getConnection().close();
		assertEquals(1, heard.size());
		// After the listener is gone, the pooled connection still serves logical connections that
		// run SQL.
		assertEquals(42, one(pc.getConnection(), "SELECT 6 * 7"));
		pc.close();
		again.close();
		// Leaves no idle connection behind for later tests.
		cpds.restartConnectionPool();
	}

	// J3: when the server goes away, the pool drops the broken connection and a listener hears
	// the error
	@Test
	void poolHearsConnectionError() throws Exception {
		StandInServer gone = new StandInServer(USER_NAME, PASSWORD, "USER");
		IRISConnectionPoolDataSource cpds = source(new IRISConnectionPoolDataSource());
		// start(0) lets the system pick a free port and returns it, and the pool is pointed at
		// that port.
		cpds.setPortNumber(gone.start(0));
		Connection managed = cpds.getConnection();
		PooledConnection pc = cpds.getPooledConnection();
		List<ConnectionEvent> heard = new ArrayList<>();
		pc.addConnectionEventListener(recorder(heard));
		Connection own = pc.getConnection();
		gone.stop();
		for (Connection c : List.of(managed, own)) {
			assertThrows(SQLException.class, () -> one(c, "SELECT 1"));
			c.close();
			assertTrue(c.isClosed());
		}
		// A broken connection is not put back idle, so the count stays 0. Only pc has a listener,
		// so exactly one error event is heard.
		assertEquals(0, cpds.getPoolCount());
		assertEquals(1, heard.size());
		assertEquals("08S01", heard.get(0).getSQLException().getSQLState());
	}

	// J3: the pool refuses past its maximum, after its wait; a waiter gets the connection closed
	// during its wait, reset (its transaction rolled back, autocommit on, isolation back to the
	// default); a restart closes the idle ones
	@Test
	void poolRules() throws SQLException {
		IRISConnectionPoolDataSource cpds = source(new IRISConnectionPoolDataSource());
		cpds.setMaxPoolSize(1);
		// The nanoTime check below shows the wait is counted in seconds: the second getConnection
		// must take at least 10^9 ns before giving up.
		cpds.setConnectionWaitTimeout(1);
		Connection c = cpds.getConnection();
		// The table is created while autocommit is still on, so it survives the rollback that the
		// reset does later.
		c.createStatement().executeUpdate("CREATE TABLE Pooled (N INT)");
		c.setAutoCommit(false);
		c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		c.createStatement().executeUpdate("INSERT INTO Pooled VALUES (1)");
		long start = System.nanoTime();
		SQLException full = assertThrows(SQLException.class, cpds::getConnection);
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		assertTrue(full.getMessage().contains("max pool size exceeded"));
		// This close comes about 300 ms into the main thread's wait for the single connection, and
		// the waiting thread then receives that connection.
		new Thread(() -> assertDoesNotThrow(() -> {
			Thread.sleep(300);
			c.close();
		})).start();
		Connection d = cpds.getConnection();
		assertSame(c, d);
		// The reset shows here: autocommit is on again, isolation is back to READ_UNCOMMITTED, and
		// the insert of 1 was rolled back, so the count is 0.
		assertTrue(d.getAutoCommit());
		assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, d.getTransactionIsolation());
		assertEquals(0, one(d, "SELECT COUNT(*) FROM Pooled"));
		d.close();
		// Closes the idle d, which is the same object as c, so the next connection is a new one.
		cpds.restartConnectionPool();
		assertEquals(0, cpds.getPoolCount());
		assertTrue(c.isClosed());
		try (Connection e = cpds.getConnection()) {
			assertNotSame(c, e);
		}
	}

	// J4: a DataSource's wire log, to a file (setLogFile) or a writer (setLogWriter), shows the
	// messages sent and received, of each of its connections; the caller's writer stays open
	@Test
	void logsWireTraffic() throws Exception {
		Path file = Files.createTempFile("ds", ".log"), writer = Files.createTempFile("writer", ".log");
		try {
			IRISDataSource ds = source(new IRISDataSource());
			// Connections 1 and 2 log to the file. setLogWriter then takes over, so connection 3
			// logs only to the writer.
			ds.setLogFile(file.toString());
			try (Connection c = ds.getConnection()) {
				one(c, "SELECT 1");
			}
			try (Connection c = ds.getConnection()) {
				c.getSchema();
			}
			// Autoflush is on. A clean checkError after the driver has used the writer shows the
			// driver did not close it.
			PrintWriter out = new PrintWriter(Files.newBufferedWriter(writer), true);
			ds.setLogWriter(out);
			try (Connection c = ds.getConnection()) {
				c.getSchema();
			}
			out.println("still open");
			assertFalse(out.checkError());
			out.close();
			// Each connection logs four message codes. The third code follows the call made: the
			// query for connection 1, and getSchema for connections 2 and 3.
			assertEquals(List.of("HS", "CN", "DQ", "DC", "HS", "CN", "GS", "DC"), sent(file));
			assertEquals(List.of("HS", "CN", "GS", "DC"), sent(writer));
			assertTrue(Files.readString(file).contains("Received:"));
		} finally {
			// Runs even when an assertion fails, so the temp files never outlive the test.
			Files.delete(file);
			Files.delete(writer);
		}
	}

	// J5: session calls answer from the server: isValid, both pings, the current schema, client
	// info (one, and UserInfo with MachineName in a set), the stream prefetch size, the two-factor switch and the
	// namespaces it serves
	@Test
	void sessionCalls() throws Exception {
		try (IRISConnection c = (IRISConnection) connect(); Statement s = c.createStatement()) {
			assertTrue(c.isValid(2));
			c.ping(2);
			c.ping(3, 8, 2, 0, 1, true, 0);
			s.executeUpdate("CREATE SCHEMA Elsewhere");
			s.executeUpdate("SET SCHEMA Elsewhere");
			assertEquals("Elsewhere", c.getSchema());
			c.setClientInfo("ApplicationName", "J5");
			assertEquals("J5", c.getClientInfo("ApplicationName"));
			Properties info = new Properties();
			info.setProperty("UserInfo", "J5 user");
			info.setProperty("MachineName", "J5 host");
			// Setting a Properties object applies each entry, so both values read back.
			c.setClientInfo(info);
			assertEquals("J5 user", c.getClientInfo("UserInfo"));
			assertEquals("J5 host", c.getClientInfo("MachineName"));
			c.setStreamPrefetchSize(4096);
			assertEquals(4096, c.getStreamPrefetchSize());
			assertFalse(c.isTwoFactorEnabled());
			// The method is static, so it works from host, port and credentials alone, not from c.
			// The shared server answers only USER.
			assertArrayEquals(new String[] { "USER" },
					IRISConnection.getNamespaces("127.0.0.1", port(), USER_NAME, PASSWORD, null));
		}
	}

	// J5: the two-factor calls follow the server's switch; getNamespaces refuses a wrong password
	@Test
	void twoFactorAndNamespaceRules() throws Exception {
		// The leading true gives a server with two-factor on, as c's check shows. This server has
		// two namespaces and listens on a port of its own.
		StandInServer on = new StandInServer(true, USER_NAME, PASSWORD, "USER", "SAMPLES");
		int port = on.start(0);
		try (IRISConnection c = (IRISConnection) DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + port + "/SAMPLES", USER_NAME, PASSWORD);
				IRISConnection off = (IRISConnection) connect()) {
			assertTrue(c.isTwoFactorEnabled());
			c.sendTwoFactorToken("123456");
			// off comes from the shared server, where two-factor is off, so sending a token there
			// fails.
			assertThrows(SQLException.class, () -> off.sendTwoFactorToken("123456"));
			assertArrayEquals(new String[] { "SAMPLES", "USER" }, IRISConnection.getNamespaces("127.0.0.1", port, USER_NAME, PASSWORD, null));
			SQLException e = assertThrows(SQLException.class, () -> IRISConnection.getNamespaces("127.0.0.1", port, USER_NAME, "wrong", null));
			assertTrue(e.getMessage().startsWith("getNamespaces failed: "));
		} finally {
			// Stops the extra server even when an assertion fails.
			on.stop();
		}
	}

	// J6: commit, rollback, a savepoint rolled back to, inTransaction before and after commit,
	// and an isolation level set and read back
	@Test
	void transactions() throws SQLException {
		try (IRISConnection c = (IRISConnection) connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Ledger (N INT)");
			c.setAutoCommit(false);
			// Turning autocommit off opens no transaction by itself; the first insert does.
			assertFalse(c.inTransaction());
			s.executeUpdate("INSERT INTO Ledger VALUES (1)");
			assertTrue(c.inTransaction());
			c.commit();
			assertFalse(c.inTransaction());
			s.executeUpdate("INSERT INTO Ledger VALUES (2)");
			Savepoint sp = c.setSavepoint();
			s.executeUpdate("INSERT INTO Ledger VALUES (4)");
			c.rollback(sp);
			c.commit();
			s.executeUpdate("INSERT INTO Ledger VALUES (8)");
			c.rollback();
			// Traced: 1 is committed. 2 is kept while 4 is undone by the savepoint rollback, and
			// then both steps are committed. 8 is rolled back. The sum is 1 + 2 = 3.
			assertEquals(3, one(c, "SELECT SUM(N) FROM Ledger"));
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
		}
	}

	// J7: a long query on a DataSource's connection, cancelled from another thread, ends with an
	// error; the connection and the statement go on, reading results in full
	@Test
	void cancelsRunningQuery() throws Exception {
		try (Connection c = source(new IRISDataSource()).getConnection(); Statement s = c.createStatement()) {
			// The preemptive timeout runs the cancel check in another thread and abandons it after
			// 30 seconds, so a hung cancel fails the test instead of stalling it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertTrue(cancelsLongQuery(s)));
			// All 5000 rows are read afterwards, on the same statement and on a new one, which
			// shows the cancel left no unread answer on the connection.
			assertEquals(5000, rows(s));
			assertEquals(5000, rows(c.createStatement()));
		}
	}

	// J7: a cancel with nothing running fails with the driver's cancel error; the session, the
	// statement and a prepared statement run again go on
	@Test
	void cancelWithNothingRunning() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement();
				PreparedStatement ps = c.prepareStatement("SELECT X, 'row ' || X FROM SYSTEM_RANGE(1, ?)")) {
			SQLException e = assertThrows(SQLException.class, s::cancel);
			assertEquals("HY018", e.getSQLState());
			assertEquals(42, one(c, "SELECT 6 * 7"));
			assertEquals(5000, rows(s));
			ps.setInt(1, 5000);
			assertEquals(5000, rows(ps.executeQuery()));
			// The prepared statement's cancel also fails when nothing is running, and the
			// statement still executes again.
			assertThrows(SQLException.class, ps::cancel);
			assertEquals(5000, rows(ps.executeQuery()));
		}
	}
}
