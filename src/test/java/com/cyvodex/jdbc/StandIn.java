/*
 * Base class of the driver tests. It starts one server per test class on a free port before the
 * tests, stops it after them, and builds the URL that connect and the subclasses use. It also
 * offers helpers that cancel a long query from another thread and that read request types from a
 * wire log.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyvodex.stub.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

// One stand-in server per test class, serving namespace USER to USER_NAME/PASSWORD.
abstract class StandIn {
	static final String USER_NAME = "tester", PASSWORD = "S3cr\u00E9t";
	static StandInServer server;
	/**
	 * Set by startServer. Tests use it as is, or append a log path after it.
	 */
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		server = new StandInServer(USER_NAME, PASSWORD, "USER");
		url = "jdbc:IRIS://127.0.0.1:" + server.start(0) + "/USER";
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(url, USER_NAME, PASSWORD);
	}

	// Runs a query that only a cancel or its timeout ends, and cancels it from another thread once it
	// runs; true when a cancel went through and the query ended with an error
	static boolean cancelsLongQuery(Statement s) throws Exception {
		AtomicBoolean cancelled = new AtomicBoolean();
		Thread canceller = new Thread(() -> {
			// Tries every 100 ms, up to 100 times; if none of them succeeds, the thread ends with
			// cancelled still false.
			for (int i = 0; i < 100; i++) {
				try {
					Thread.sleep(100);
					s.cancel();
					cancelled.set(true);
					return;
				} catch (Exception e) {
					// the query is not running on the server yet
				}
			}
		});
		canceller.start();
		assertThrows(SQLException.class,
				() -> s.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) A, SYSTEM_RANGE(1, 100000) B"));
		// Joining the thread first means cancelled holds its final value when it is read.
		canceller.join();
		return cancelled.get();
	}

	// The message types of the requests a wire log shows as sent, in order.
	static List<String> sent(Path log) throws Exception {
		List<String> types = new ArrayList<>();
		List<String> lines = Files.readAllLines(log);
		// Stops one line short of the end, because each Sent: line is read together with the line
		// after it.
		for (int i = 0; i + 1 < lines.size(); i++)
			if (lines.get(i).startsWith("Sent:")) {
				String[] b = lines.get(i + 1).trim().split("\\s+");
				// The 14th and 15th hex tokens of that next line become two characters, such as
				// FD.
				types.add("" + (char) Integer.parseInt(b[13], 16) + (char) Integer.parseInt(b[14], 16));
			}
		return types;
	}
}
