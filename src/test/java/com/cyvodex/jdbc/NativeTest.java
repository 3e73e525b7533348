/*
 * Exercises the native global, call, object, transaction and lock API that IRIS.createIRIS builds
 * on a connection from connect(). Account is the Java class that the server side reaches through
 * reflection for class methods, routines and %New objects, and its static audited counter is
 * shared across calls. Tests that change the static CLOSED_PROXY_UPDATE_THRESHOLD restore it in a
 * finally block, because other tests rely on its usual value of 100. The gateway tests set fields
 * on IRISConnection directly and send raw messages with a 14-byte header that is reserved first
 * and filled after the body is written.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class NativeTest extends StandIn {

	// Called by the stand-in through reflection: server class methods, routines and objects
	public static class Account {
		/**
		 * Static, so its increases from routine and class-method calls can be summed across calls.
		 */
		public static int audited;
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

		public static double half(long v) {
			return v / 2.0;
		}

		public static void audit(int n) {
			audited += n;
		}

		// a status: 1, or an error status with the exception's code and text
		public static Object check(long v) {
			// Returns either 1 or an SQLException with vendor code 5001, which
			// classMethodStatusCode turns into a thrown error.
			return v >= 0 ? 1 : new SQLException("negative: " + v, null, 5001);
		}

		public static Object same(Object o) {
			return o;
		}
	}

	static IRIS iris(Connection c) throws SQLException {
		return IRIS.createIRIS((IRISConnection) c);
	}

	// J22: every type the API sets reads back as it was written
	@Test
	void setsAndGetsEveryType() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			IRISList list = new IRISList();
			list.add(7);
			list.add("x");
			iris.set("text", "^Types", "s");
			iris.set(42, "^Types", "i");
			iris.set(1L << 40, "^Types", "l");
			iris.set((short) -7, "^Types", "h");
			iris.set(2.5, "^Types", "d");
			iris.set(0.25f, "^Types", "f");
			iris.set(true, "^Types", "b");
			iris.set(new byte[] { 0, 1, (byte) 200 }, "^Types", "y");
			iris.set(Date.valueOf("2024-02-29"), "^Types", "date");
			iris.set(Time.valueOf("13:14:15"), "^Types", "time");
			iris.set(Timestamp.valueOf("2024-02-29 13:14:15.5"), "^Types", "ts");
			iris.set(list, "^Types", "list");
			iris.set(new ByteArrayInputStream(new byte[] { 9, 8 }), "^Types", "stream");
			iris.set(new StringReader("read me"), "^Types", "reader");
			assertEquals("text", iris.getString("^Types", "s"));
			assertEquals(42, iris.getInteger("^Types", "i"));
			assertEquals(1L << 40, iris.getLong("^Types", "l"));
			assertEquals((short) -7, iris.getShort("^Types", "h"));
			assertEquals(2.5, iris.getDouble("^Types", "d"));
			assertEquals(0.25f, iris.getFloat("^Types", "f"));
			assertTrue(iris.getBoolean("^Types", "b"));
			assertArrayEquals(new byte[] { 0, 1, (byte) 200 }, iris.getBytes("^Types", "y"));
			assertEquals(Date.valueOf("2024-02-29"), iris.getDate("^Types", "date"));
			assertEquals(Time.valueOf("13:14:15"), iris.getTime("^Types", "time"));
			assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), iris.getTimestamp("^Types", "ts"));
			assertEquals(list, iris.getIRISList("^Types", "list"));
			assertArrayEquals(new byte[] { 9, 8 }, iris.getInputStream("^Types", "stream").readAllBytes());
			assertEquals("read me", new Scanner(iris.getReader("^Types", "reader")).nextLine());
			// getObject returns the stored int 42 as a Long.
			assertEquals(42L, iris.getObject("^Types", "i"));
		}
	}

	// J22: a get of an undefined node is null; another session of the namespace sees the same globals
	@Test
	void undefinedNodesAreNullAndGlobalsAreShared() throws Exception {
		try (Connection c = connect(); Connection d = connect()) {
			IRIS iris = iris(c);
			assertNull(iris.getString("^Shared", "none"));
			assertNull(iris.getInteger("^Shared", "none"));
			assertNull(iris.getIRISList("^Shared", "none"));
			iris.set("seen", "^Shared", 1);
			assertEquals("seen", iris(d).getString("^Shared", 1));
		}
	}

	// J22: isDefined, increment, getNodes and kill of a subtree
	@Test
	void countsListsAndKillsSubtrees() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			iris.set("top", "^Tree");
			iris.set("a", "^Tree", "x", 1);
			iris.set("b", "^Tree", "x", 2);
			iris.set("leaf", "^Tree", "y");
			// As the asserts show, isDefined gives 11 for a node with a value and children, 10 for
			// children only, 1 for a value only and 0 for neither.
			assertEquals(11, iris.isDefined("^Tree"));
			assertEquals(10, iris.isDefined("^Tree", "x"));
			assertEquals(1, iris.isDefined("^Tree", "y"));
			assertEquals(0, iris.isDefined("^Tree", "z"));
			// increment returns the new value: 5, then 5 - 2 = 3.
			assertEquals(5, iris.increment(5, "^Tree", "n"));
			assertEquals(3, iris.increment(-2, "^Tree", "n"));
			List<String> nodes = new ArrayList<>();
			// getNodes yields a subscript reader followed by a value reader for each child, which
			// gives the alternating list below.
			for (ListReader r : iris.getNodes("^Tree", "x"))
				nodes.add(r.getString());
			assertEquals(List.of("1", "a", "2", "b"), nodes);
			// A node with no children gives null rather than an empty iterable.
			assertNull(iris.getNodes("^Tree", "y"));
			iris.kill("^Tree", "x");
			assertEquals(0, iris.isDefined("^Tree", "x", 1));
			// kill removed only the x subtree; the root value and y remain, so the count is still
			// 11.
			assertEquals(11, iris.isDefined("^Tree"));
		}
	}

	// J22: the iterator walks numbers in numeric order before strings, both ways, with values; startFrom and remove
	@Test
	void iteratesInCollationOrder() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			// The subscripts mix strings, integers and a negative decimal, so numeric ordering is
			// separate from string ordering.
			for (Object sub : new Object[] { "b", 10, 2, "a", -1.5 })
				iris.set("v" + sub, "^Order", sub);
			IRISIterator it = iris.getIRISIterator("^Order");
			List<String> forward = new ArrayList<>();
			while (it.hasNext())
				forward.add(it.next() + "=" + it.getValue());
			assertEquals(List.of("-1.5=v-1.5", "2=v2", "10=v10", "a=va", "b=vb"), forward);
			List<String> back = new ArrayList<>();
			// After the forward walk, previous starts at the node before the last one returned, so
			// b is skipped.
			while (it.hasPrevious())
				back.add(it.previous());
			assertEquals(List.of("a", "10", "2", "-1.5"), back);
			// startFrom positions the iterator so that next returns the first subscript after the
			// one given.
			it.startFrom("2");
			assertEquals("10", it.next());
			// remove kills the node that next last returned, so the following previous and next
			// skip 10.
			it.remove();
			assertEquals(0, iris.isDefined("^Order", 10));
			assertEquals("2", it.previous());
			assertEquals("a", it.next());
			it.startFrom("b");
			assertThrows(NoSuchElementException.class, it::next);
		}
	}

	// J23: class methods, routines and procedures of a Java class; getServerVersion
	@Test
	void callsClassMethodsAndRoutines() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			String cls = Account.class.getName();
			assertEquals("hi hi", iris.classMethodString(cls, "greet", "hi", 2));
			// classMethod calls take the class and then the method name; the int 7 reaches the
			// long parameter of half.
			assertEquals(3.5, iris.classMethodDouble(cls, "half", 7));
			assertEquals(3.5, iris.classMethodObject(cls, "half", 7L));
			// The function calls take the method name first and the class second.
			assertEquals("yo", iris.functionString("greet", cls, "yo", 1));
			assertEquals(1.5, iris.functionDouble("half", cls, 3));
			int before = Account.audited;
			iris.procedure("audit", cls, 4);
			iris.classMethodVoid(cls, "audit", 1);
			// The procedure adds 4 and the void class method adds 1, so audited rises by 5.
			assertEquals(before + 5, Account.audited);
			iris.classMethodStatusCode(cls, "check", 1);
			RuntimeException e = assertThrows(RuntimeException.class, () -> iris.classMethodStatusCode(cls, "check", -3));
			// The error message joins the exception's vendor code and its text.
			assertEquals("IRIS Error 5001: negative: -3", e.getMessage());
			assertEquals(c.getMetaData().getDatabaseProductVersion(), iris.getServerVersion());
		}
	}

	// J23: an exception in the called code, or a method that is not there (by name or by argument
	// types), comes back as the server's error
	@Test
	void failedCallsThrow() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			String cls = Account.class.getName();
			IRISObject acct = (IRISObject) iris.classMethodObject(cls, "%New", "ann");
			RuntimeException e = assertThrows(RuntimeException.class, () -> acct.invoke("deposit", -5));
			assertTrue(e.getMessage().contains("not a deposit: -5"), e.getMessage());
			// A method missing by name and one with unmatched argument types give the same message
			// apart from the method name.
			String missing = assertThrows(RuntimeException.class, () -> iris.classMethodString(cls, "missing")).getMessage();
			assertEquals(missing.replace("missing", "greet"),
					assertThrows(RuntimeException.class, () -> iris.classMethodLong(cls, "greet", "x", "many")).getMessage());
			assertThrows(RuntimeException.class, () -> iris.classMethodString("no.such.Class", "greet", "x", 1));
			assertEquals("ann", acct.get("owner")); // the session goes on
		}
	}

	// J24: %New makes a server object; its methods and properties change its state; close ends the proxy
	@Test
	void usesServerObjects() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			IRISObject acct = (IRISObject) iris.classMethodObject(Account.class.getName(), "%New", "bob");
			// deposit returns the new balance as a Long.
			assertEquals(30L, acct.invoke("deposit", 30));
			acct.invokeVoid("deposit", 12);
			assertEquals(42L, acct.get("balance"));
			acct.set("owner", "carol");
			assertEquals("carol", iris.instanceGetProperty(acct, "owner"));
			iris.instanceSetProperty(acct, "balance", 1);
			assertEquals(11L, iris.instanceMethodObject(acct, "deposit", 10));
			// A threshold of 0 makes the closed proxy be released at the next server call, which
			// getServerVersion supplies.
			IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD = 0; // release closed objects at the next call
			try {
				acct.close();
				iris.getServerVersion();
			} finally {
				IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD = 100;
			}
			assertThrows(RuntimeException.class, () -> acct.get("owner"));
			// Mapping the OREF to a fresh proxy shows the release happened on the server, not just
			// in the closed proxy.
			IRISObject again = (IRISObject) ((IRISConnection) c).mapLocalObjectFromOREF(acct.oref);
			assertThrows(RuntimeException.class, () -> again.get("owner")); // released on the server
		}
	}

	// J24: a closed connection is not kept alive by the server objects this thread used on it
	@Test
	void closedConnectionIsFreed() throws Exception {
		// Connection use and close happen in a separate method, so no local variable in this frame
		// keeps the connection reachable.
		WeakReference<Connection> closed = usedAndClosed();
		// Up to 50 collections with 100 ms pauses, about five seconds, give the weak reference
		// time to clear.
		for (int i = 0; i < 50 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertNull(closed.get());
	}

	static WeakReference<Connection> usedAndClosed() throws SQLException {
		Connection c = connect();
		IRISObject acct = (IRISObject) iris(c).classMethodObject(Account.class.getName(), "%New", "fay");
		assertEquals("fay", acct.get("owner"));
		c.close();
		return new WeakReference<>(c);
	}

	// J25: rollback undoes the sets and kills since its tStart, commit keeps them; tRollbackOne one level
	@Test
	void rollsBackAndCommits() throws Exception {
		try (Connection c = connect()) {
			IRIS iris = iris(c);
			iris.set("old", "^Tx", 1);
			iris.tStart();
			iris.set("new", "^Tx", 1);
			// The kill inside the transaction is undone by the later tRollback, which brings back
			// "old".
			iris.kill("^Tx");
			iris.tStart();
			iris.set("inner", "^Tx", 2);
			assertEquals(2, iris.getTLevel());
			// tRollbackOne undoes only the inner level, dropping "inner" and leaving level 1.
			iris.tRollbackOne();
			assertEquals(1, iris.getTLevel());
			assertNull(iris.getString("^Tx", 2));
			iris.tRollback();
			assertEquals(0, iris.getTLevel());
			assertEquals("old", iris.getString("^Tx", 1));
			iris.tStart();
			iris.set("kept", "^Tx", 1);
			iris.tCommit();
			assertEquals(0, iris.getTLevel());
			assertEquals("kept", iris.getString("^Tx", 1));
		}
	}

	// J25: a lock held by one session makes another's timed lock fail until released; shared locks share
	@Test
	void locksAcrossSessions() throws Exception {
		try (Connection c = connect(); Connection d = connect()) {
			IRIS one = iris(c), two = iris(d);
			// Locking twice with timeout 0 counts the lock twice, so one unlock leaves it held.
			one.lock("", 0, "^Lk", 1);
			one.lock("", 0, "^Lk", 1);
			assertThrows(RuntimeException.class, () -> two.lock("", 1, "^Lk", 1));
			// A shared lock on the parent ^Lk also conflicts with the exclusive lock held on its
			// child.
			assertThrows(RuntimeException.class, () -> two.lock("S", 0, "^Lk"));
			one.unlock("", "^Lk", 1);
			assertThrows(RuntimeException.class, () -> two.lock("", 0, "^Lk", 1)); // counted: still held once
			one.unlock("", "^Lk", 1);
			assertTrue(two.lock("S", 0, "^Lk", 1));
			assertTrue(one.lock("S", 0, "^Lk", 1));
			// Both sessions hold shared locks, so one's exclusive request fails until two releases
			// everything.
			assertThrows(RuntimeException.class, () -> one.lock("", 0, "^Lk", 1));
			two.releaseAllLocks();
			assertTrue(one.lock("", 0, "^Lk", 1));
		}
		try (Connection e = connect()) { // the ended session's locks are gone
			assertTrue(iris(e).lock("", 2, "^Lk", 1));
		}
	}

	// J31: a gateway's Java object goes out as a new OREF (Y9) and comes back as itself; xep calls pass messages through
	@Test
	void passesGatewayCallsThrough() throws Exception {
		try (Connection c = connect()) {
			IRISConnection ic = (IRISConnection) c;
			// Gateway mode is switched on by setting the fields directly, with fresh maps for the
			// OREF registry and class lookup.
			ic.isGateway = true;
			ic.orefRegistry = new HashMap<>();
			ic.orefToClassMap = new HashMap<>();
			IRIS iris = iris(c);
			Object local = new Object();
			assertSame(local, iris.classMethodObject(Account.class.getName(), "same", local));
			// Passing a local object out registers an OREF for it, mapped to its class name, and
			// the same instance comes back.
			assertEquals(Object.class.getName(), ic.orefToClassMap.get(ic.orefRegistryLookup(local)));

			ListWriter w = ic.getListWriter();
			// The 14 zero bytes reserve the header, which is filled after the body so the body
			// length is known.
			w.append(new byte[14]);
			w.set(1);
			w.set("%Net.Remote.Object");
			byte[] m = w.getBuffer();
			int len = w.getLength() - 14;
			MessageHeader.setMessageLength(m, len);
			MessageHeader.setMsgType(m, new byte[] { 'Y', '9' });
			String oref = ic.xepCallReturn(m, len).getString();
			assertNotNull(oref);
			byte[] reply = ic.xepSendBytes(m, 14, Arrays.copyOfRange(m, 14, 14 + len), len);
			// Sending the same Y9 message again yields a different OREF, so each request creates a
			// new one.
			assertNotEquals(oref, new ListReader(reply, reply.length, null).getString());
			ic.recycleListWriter(w);
			// A recycled writer is handed out again by the next getListWriter.
			assertSame(w, ic.getListWriter());

			w.append(new byte[14]);
			w.set(4096);
			MessageHeader.setMessageLength(m = w.getBuffer(), len = w.getLength() - 14);
			MessageHeader.setMsgType(m, new byte[] { 'P', 'B' });
			// The PB message reports no error and returns an empty list of byte arrays.
			assertEquals(0, ic.xepCallError(m, len));
			assertEquals(List.of(), ic.xepCallReturnListByteArrays(m, len));
			MessageHeader.setMessageLength(m, 0);
			m[12] = 0x40; // the native stop request: no reply
			m[13] = (byte) 0xC2;
			ic.xepCall(m, 0);
			// A normal set and get after the stop request show the session still answers.
			iris.set(1, "^Gw");
			assertEquals(1, iris.getInteger("^Gw"));
		}
	}

	// J31: a release of closed objects runs the destructor registered for a gateway's object and
	// drops it from the registry; a server object with none is released too
	@Test
	void releaseRunsDestructors() throws Exception {
		try (Connection c = connect()) {
			IRISConnection ic = (IRISConnection) c;
			ic.isGateway = true;
			ic.orefToClassMap = new HashMap<>();
			// onDestructRegistry maps an object to the method that runs when its OREF is released,
			// here Runnable.run.
			ic.onDestructRegistry = new HashMap<>();
			IRIS iris = iris(c);
			AtomicInteger destroyed = new AtomicInteger();
			Runnable local = destroyed::incrementAndGet;
			ic.onDestructRegistry.put(local, Runnable.class.getMethod("run"));
			assertSame(local, iris.classMethodObject(Account.class.getName(), "same", local));
			IRISObject acct = (IRISObject) iris.classMethodObject(Account.class.getName(), "%New", "gil");
			IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD = 0;
			try {
				acct.close();
				iris.getServerVersion();
			} finally {
				IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD = 100;
			}
			// The single release ran the registered destructor once and removed the local object
			// from the registry.
			assertEquals(1, destroyed.get());
			assertNull(ic.orefRegistryLookup(local));
		}
	}
}
