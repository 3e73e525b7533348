package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SharedMemoryTest extends StandIn {

	// Asks for shared memory, runs a query whose reply spans many reads of the channel, and says whether the connection used it.
	static boolean repeatOverSharedMemory() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", PASSWORD);
		p.setProperty("SharedMemory", "true");
		try (Connection c = DriverManager.getConnection(url, p);
				PreparedStatement s = c.prepareStatement("SELECT REPEAT(?, 40000)")) {
			s.setString(1, "ab\u00E9");
			try (ResultSet r = s.executeQuery()) {
				assertTrue(r.next());
				assertEquals("ab\u00E9".repeat(40000), r.getString(1));
			}
			// the server's version, read without the install directory it names for shared memory
			assertEquals(new org.h2.Driver().getMinorVersion(), c.getMetaData().getDatabaseMinorVersion());
			return c.unwrap(IRISConnection.class).isUsingSharedMemory();
		}
	}

	// J30: SharedMemory on, and a server that offers it: the session moves to the shared-memory device and runs SQL there
	@Test
	void runsSqlOverSharedMemory() throws SQLException {
		server.sharedMemory = true;
		try {
			assertTrue(repeatOverSharedMemory());
		} finally {
			server.sharedMemory = false;
		}
	}

	// J30: a server that does not offer it: the device cannot connect and the same connection goes on over TCP
	@Test
	void fallsBackToTcp() throws SQLException {
		assertFalse(repeatOverSharedMemory());
	}
}
