/*
 * Stand-in for the database server, for the tests and the example. The driver's real host cannot
 * be had, so this plays it: it speaks the driver's wire protocol (shared protocol.md) on a TCP
 * port of the loopback address and hands every SQL statement to H2, one in-memory database per
 * namespace it serves, one H2 connection per client connection and one H2 statement per cursor.
 * Column and parameter descriptions, values and errors all come from H2; nothing is canned.
 *
 * Command: java com.cyvodex.stub.StandInServer [port] user password namespace [namespace ...]
 * [host:port/NAMESPACE ...] (port 51773, the DataSource default, unless given; the host:port/NAMESPACE
 * arguments make it a shard master over those data servers, StandInSharding). Tests start it in-process:
 * new StandInServer(user, password, namespaces).start(0) returns the bound port; stop() ends it.
 */
package com.cyvodex.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
	static final int DEFAULT_PORT = 51773;
	private static final AtomicInteger instances = new AtomicInteger();
	private static final java.sql.Driver h2 = new org.h2.Driver();
	/** H2 keeps names as written and compares them without case, as the driver's server does. */
	private static final Properties NAMES = new Properties();
	static {
		NAMES.setProperty("DATABASE_TO_UPPER", "FALSE");
		NAMES.setProperty("CASE_INSENSITIVE_IDENTIFIERS", "TRUE");
	}

	final String user;
	final String password;
	final Map<String, String> urls = new HashMap<>(); // namespace (upper case) -> H2 URL
	private final List<Connection> holders = new ArrayList<>(); // keep each database alive while running
	final Set<StandInSession> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicInteger jobs = new AtomicInteger(1000);
	/** Offers shared memory (StandInSharedMemory) to the clients that ask for it. */
	public volatile boolean sharedMemory;
	final List<String> dataServers = new ArrayList<>(); // host:port/NAMESPACE of each data server, when sharding
	final Map<String, List<String>> shardKeys = new ConcurrentHashMap<>(); // sharded table -> its key columns
	final Map<String, String> coshards = new ConcurrentHashMap<>(); // table sharded with another -> that table's name
	private ServerSocket listener;
	boolean twoFactor; // the two-factor switch 2E reports and 2F needs; off unless created on

	public StandInServer(String user, String password, String... namespaces) {
		this.user = user;
		this.password = password;
		int id = instances.incrementAndGet();
		for (String ns : namespaces) {
			urls.put(ns.toUpperCase(), "jdbc:h2:mem:standin" + id + "_" + ns.toUpperCase());
		}
	}

	/** Makes this stand-in a shard master over other stand-ins (host:port/NAMESPACE each); call before start. */
	public StandInServer withDataServers(String... addresses) {
		dataServers.addAll(Arrays.asList(addresses));
		return this;
	}

	/** A server created with its two-factor switch as given. */
	public StandInServer(boolean twoFactor, String user, String password, String... namespaces) {
		this(user, password, namespaces);
		this.twoFactor = twoFactor;
	}

	/** Opens the namespaces' databases and listens on the loopback address; returns the bound port. */
	public synchronized int start(int port) throws IOException, SQLException {
		for (String url : urls.values()) {
			holders.add(h2.connect(url, NAMES));
		}
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "stand-in server " + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	private void accept() {
		try {
			while (true) {
				StandInSession s = new StandInSession(this, listener.accept());
				sessions.add(s);
				Thread t = new Thread(s, "stand-in session");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// the listener was closed by stop()
		}
	}

	/** Closes the listener, every client connection and the namespaces' databases. */
	public synchronized void stop() {
		try {
			if (listener != null) listener.close();
		} catch (IOException e) {
			// already closed
		}
		for (StandInSession s : sessions) s.hangUp();
		for (Connection c : holders) {
			try {
				c.close();
			} catch (SQLException e) {
				// the database goes with its last connection anyway
			}
		}
		holders.clear();
	}

	/** A new H2 connection to the namespace's database, or null when this server does not serve it. */
	Connection open(String namespace) throws SQLException {
		String url = namespace == null ? null : urls.get(namespace.toUpperCase());
		return url == null ? null : h2.connect(url, NAMES);
	}

	String nextJob() {
		return Integer.toString(jobs.incrementAndGet());
	}

	void ended(StandInSession s) {
		sessions.remove(s);
	}

	public static void main(String[] args) throws Exception {
		List<String> data = new ArrayList<>(); // arguments host:port/NAMESPACE name data servers
		for (String a : args) if (a.contains(":")) data.add(a);
		args = Arrays.stream(args).filter(a -> !a.contains(":")).toArray(String[]::new);
		int first = args.length > 3 && args[0].matches("\\d+") ? 1 : 0;
		if (args.length - first < 3) {
			System.err.println("usage: StandInServer [port] user password namespace [namespace ...] [host:port/NAMESPACE ...]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(args[first], args[first + 1],
				Arrays.copyOfRange(args, first + 2, args.length)).withDataServers(data.toArray(new String[0]));
		int port = server.start(first == 1 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Stand-in server listening on 127.0.0.1:" + port + ", namespaces "
				+ String.join(", ", server.urls.keySet()));
		Thread.currentThread().join();
	}
}
