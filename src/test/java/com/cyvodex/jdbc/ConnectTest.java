/*
 * Opens sessions through DriverManager in three ways, then checks the driver's URL matching, the
 * properties it marks required and the exception chain of a refused login. All tests take url,
 * USER_NAME and PASSWORD from StandIn.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectTest extends StandIn {

	// J1: credentials as arguments, as Properties and in the URL each open a session that runs SQL
	@Test
	void connectsThroughDriverManager() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", USER_NAME);
		p.setProperty("password", PASSWORD);
		// All three connections are opened while the array is built. The try-with-resources on c
		// then closes each one after its query.
		for (Connection c : new Connection[] { connect(), DriverManager.getConnection(url, p),
				DriverManager.getConnection(url + "?username=" + USER_NAME + "&password=" + PASSWORD) })
			try (c; Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT 6 * 7")) {
				assertTrue(r.next());
				assertEquals(42, r.getInt(1));
			}
	}

	// J1: the driver takes its own URL forms only, and names the properties it needs
	@Test
	void acceptsIrisUrlsAndDescribesProperties() throws SQLException {
		Driver d = DriverManager.getDriver(url);
		assertInstanceOf(IRISDriver.class, d);
		// A URL needs both a port and a namespace. The accepted forms all have them, including a
		// bracketed IPv6 host and extra text after the namespace; each refused form lacks one of
		// them.
		for (String u : new String[] { url, url + "/wire.log:ev:false", "jdbc:IRIS://[::1]:1972/USER?username=a&password=b" })
			assertTrue(d.acceptsURL(u), u);
		for (String u : new String[] { "jdbc:h2:mem:x", "jdbc:IRIS://127.0.0.1/USER", "jdbc:IRIS://127.0.0.1:1972" })
			assertFalse(d.acceptsURL(u), u);
		List<String> required = new ArrayList<>();
		for (DriverPropertyInfo i : d.getPropertyInfo(url, new Properties()))
			if (i.required)
				required.add(i.name);
		// Only user and password are marked required, and in that order, since List.equals
		// compares position by position.
		assertEquals(List.of("user", "password"), required);
	}

	// J1: a wrong password is refused: the server's 402 (28000) inside the driver's link failure
	@Test
	void refusesWrongPassword() {
		// The outer exception carries the link-failure state, and its wrapped cause keeps the
		// server's own state and error code.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, USER_NAME, "wrong"));
		assertEquals("[CyvoDex IRIS JDBC] Communication link failure: Invalid Username/Password", e.getMessage());
		assertEquals("08S01", e.getSQLState());
		SQLException cause = assertInstanceOf(SQLException.class, e.getCause());
		assertEquals("28000", cause.getSQLState());
		assertEquals(402, cause.getErrorCode());
	}
}
