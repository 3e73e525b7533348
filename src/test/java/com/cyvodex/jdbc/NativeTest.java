package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

public class NativeTest extends StandIn {

	// Called by the stand-in through reflection, as server classes and routines
	public static class Account {
		public String owner;
		public long balance;

		public Account(String owner) {
			this.owner = owner;
		}

		public long deposit(int amount) {
			if (amount <= 0)
				throw new IllegalArgumentException("not a deposit: " + amount);
			return balance += amount;
		}

		public static String greet(String name, int times) {
			return (name + " ").repeat(times).trim();
		}
	}

	// J22: globals set and read back
	@Test
	void setsAndGetsGlobals() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = IRIS.createIRIS((IRISConnection) c);
			iris.set("one", "^T", 1);
			assertEquals("one", iris.getString("^T", 1));
			assertNull(iris.getString("^T", 2));
		}
	}

	// J23: a class method of a test class
	@Test
	void callsClassMethods() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = IRIS.createIRIS((IRISConnection) c);
			assertEquals("hi hi", iris.classMethodString(Account.class.getName(), "greet", "hi", 2));
			assertEquals(c.getMetaData().getDatabaseProductVersion(), iris.getServerVersion());
		}
	}
}
