/*
 * Checks the driver's shared-memory transport. One helper connects with SharedMemory set and runs
 * a large query. The two tests that call it differ only in whether the server offers shared
 * memory, showing either its use or a TCP fallback on the same connection. Two more tests drive
 * SharedMemorySocket directly: one against a file that StandInSharedMemory attaches, and one that
 * checks the causes given for a missing folder and a bad job number.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvodex.shm.SharedMemorySocket;
import com.cyvodex.shm.SharedMemoryType;
import com.cyvodex.stub.StandInSharedMemory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedMemoryTest extends StandIn {

	// Asks for shared memory, runs a query whose reply spans many reads of the channel, and says whether the connection used it.
	static boolean repeatOverSharedMemory() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", PASSWORD);
		// This only asks for shared memory; whether it is used depends on the server, and the
		// return value reports it.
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
			// True only when the session actually moved to shared memory; this value is what tells
			// the two tests apart.
			return c.unwrap(IRISConnection.class).isUsingSharedMemory();
		}
	}

	// J30: SharedMemory on, and a server that offers it: the session moves to the shared-memory device and runs SQL there
	@Test
	void runsSqlOverSharedMemory() throws SQLException {
		// sharedMemory belongs to the class-wide server. Resetting it in finally keeps
		// fallsBackToTcp, which expects it off, correct in any test order.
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

	// J30: a file-kind socket opens the file its parameters name, connects once the server attaches and gives the machine as its addresses
	@Test
	void fileSocketConnectsOnItsNamedFile(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("xdev1.shm");
		StandInSharedMemory.attach(file);
		// Parameters that give only a file path make a file-kind socket on that file.
		try (SharedMemorySocket s = new SharedMemorySocket(SharedMemorySocket.FormatParameters(null, file.toString(), null))) {
			s.connect("1");
			// Each address getter must agree with the address inside the matching socket-address
			// getter.
			assertEquals(s.getInetAddress(), ((InetSocketAddress) s.getRemoteSocketAddress()).getAddress());
			assertEquals(s.getLocalAddress(), ((InetSocketAddress) s.getLocalSocketAddress()).getAddress());
		}
	}

	// J30: a file in a missing folder, or a job number that is not one, fails with its cause
	@Test
	void failuresGiveTheirCause(@TempDir Path dir) {
		Path file = dir.resolve("none").resolve("xdev2.shm");
		UncheckedIOException e = assertThrows(UncheckedIOException.class,
				() -> new SharedMemorySocket(SharedMemorySocket.FormatParameters(null, file.toString(), null)));
		assertTrue(e.getMessage().contains(file.toString()), e.getMessage());
		// A JNI-kind socket with empty parameter fields. Its connect is given J7, which is not a
		// number, so the IOException carries a NumberFormatException as its cause.
		SharedMemorySocket s = new SharedMemorySocket("SHM|||||", "USER", null, SharedMemoryType.JNI);
		assertInstanceOf(NumberFormatException.class, assertThrows(IOException.class, () -> s.connect("J7")).getCause());
	}
}
