/*
 * Stand-in for the database server's globals and lock table, which can't be had: one store per
 * namespace, shared by every session of that namespace. A node is a global name and a list of
 * subscripts; its value is kept as the list item the client sent, so every type reads back as it
 * was written. Subscripts collate as the server's do: canonical numbers in numeric order, before
 * strings in string order.
 */
package com.cyvodex.stub;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class StandInGlobals {

	/** The stores by namespace database (its H2 URL names the server and the namespace). */
	private static final Map<String, StandInGlobals> STORES = new ConcurrentHashMap<>();

	static StandInGlobals of(String namespaceUrl) {
		return STORES.computeIfAbsent(namespaceUrl, u -> new StandInGlobals());
	}

	/** Sorts after every subscript: a probe for the end of a subtree. */
	static final Object HIGH = new Object();

	static int compare(Object a, Object b) {
		if (a == b) return 0;
		if (a == HIGH) return 1;
		if (b == HIGH) return -1;
		if (a instanceof BigDecimal) return b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) : -1;
		return b instanceof BigDecimal ? 1 : ((String) a).compareTo((String) b);
	}

	/** Subscript lists: element by element, a node before its descendants. */
	static final Comparator<List<Object>> KEYS = (x, y) -> {
		for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
			int c = compare(x.get(i), y.get(i));
			if (c != 0) return c;
		}
		return x.size() - y.size();
	};

	/** A subscript as the server keeps it: a number when it is one in canonical form, else its text. */
	static Object subscript(Object v) {
		if (v instanceof Number) return canonical(new BigDecimal(v.toString()));
		String s = (String) v;
		try {
			BigDecimal d = canonical(new BigDecimal(s));
			// Canonical here means BigDecimal's plain text, which keeps a leading zero: "0.5" is
			// taken as a number and ".5" stays text, the reverse of the real server, whose
			// canonical form for one half is ".5".
			if (d.toPlainString().equals(s)) return d;
		} catch (NumberFormatException e) {
			// not a number: it stays text
		}
		return s;
	}

	private static BigDecimal canonical(BigDecimal d) {
		d = d.stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0) : d;
	}

	/** A subscript's text, as ORDER sends it back. */
	static String text(Object sub) {
		// So ORDER gives "0.5" or "-0.5" for a fractional subscript in this stub, where the real
		// server gives ".5" or "-.5".
		return sub instanceof BigDecimal ? ((BigDecimal) sub).toPlainString() : (String) sub;
	}

	private final Map<String, TreeMap<List<Object>, byte[]>> globals = new HashMap<>();

	private TreeMap<List<Object>, byte[]> global(String name) {
		return globals.computeIfAbsent(name, n -> new TreeMap<>(KEYS));
	}

	static List<Object> with(List<Object> key, Object last) {
		List<Object> k = new ArrayList<>(key);
		k.add(last);
		return k;
	}

	static boolean under(List<Object> key, List<Object> parent) {
		return key != null && key.size() > parent.size() && KEYS.compare(key.subList(0, parent.size()), parent) == 0;
	}

	synchronized byte[] get(String name, List<Object> key) {
		return global(name).get(key);
	}

	/** Sets a node (a null value removes it alone); returns the value it had. */
	synchronized byte[] set(String name, List<Object> key, byte[] value) {
		return value == null ? global(name).remove(key) : global(name).put(key, value);
	}

	/** Removes a node and its subtree; returns what they held. */
	synchronized Map<List<Object>, byte[]> kill(String name, List<Object> key) {
		NavigableMap<List<Object>, byte[]> tree = global(name).subMap(key, true, with(key, HIGH), false);
		Map<List<Object>, byte[]> gone = new HashMap<>(tree);
		tree.clear();
		return gone;
	}

	/** $DATA: 1 when the node has a value, plus 10 when it has descendants. */
	synchronized int data(String name, List<Object> key) {
		TreeMap<List<Object>, byte[]> g = global(name);
		return (g.containsKey(key) ? 1 : 0) + (under(g.higherKey(key), key) ? 10 : 0);
	}

	/** The child subscript of parent after (or before) sub; null starts from either end. Null at the end. */
	synchronized Object order(String name, List<Object> parent, Object sub, boolean reverse) {
		TreeMap<List<Object>, byte[]> g = global(name);
		List<Object> k;
		if (reverse) k = g.lowerKey(with(parent, sub == null ? HIGH : sub));
		else k = g.higherKey(sub == null ? parent : with(with(parent, sub), HIGH));
		return under(k, parent) ? k.get(parent.size()) : null;
	}

	/** The direct children of a node, in order. */
	synchronized List<Object> children(String name, List<Object> key) {
		List<Object> subs = new ArrayList<>();
		for (Object s = order(name, key, null, false); s != null; s = order(name, key, s, false)) subs.add(s);
		return subs;
	}

	// ---- locks: per node, the holders' counts [exclusive, shared]

	/** A session's side of the lock table: its socket tells whether it still runs. */
	static final class Owner {
		final Socket socket;

		Owner(Socket socket) {
			this.socket = socket;
		}
	}

	private final Map<List<Object>, Map<Owner, int[]>> locks = new HashMap<>();

	/** A lock on a node conflicts with another session's lock on it, an ancestor or a descendant. */
	private boolean free(Owner o, List<Object> key, boolean shared) {
		for (Map.Entry<List<Object>, Map<Owner, int[]>> e : locks.entrySet()) {
			List<Object> k = e.getKey();
			if (!k.equals(key) && !under(k, key) && !under(key, k)) continue;
			e.getValue().keySet().removeIf(h -> h.socket.isClosed()); // a session that ended holds nothing
			for (Map.Entry<Owner, int[]> h : e.getValue().entrySet()) {
				if (h.getKey() != o && (h.getValue()[0] > 0 || !shared)) return false;
			}
		}
		return true;
	}

	/** Takes a lock, waiting up to timeout seconds (null: no limit); false when the time ran out. */
	synchronized boolean lock(Owner o, List<Object> key, boolean shared, Integer timeout) throws InterruptedException {
		long end = timeout == null ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L;
		while (!free(o, key, shared)) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			wait(Math.min(left, 100)); // also sees sessions that ended without unlocking
		}
		locks.computeIfAbsent(key, k -> new HashMap<>()).computeIfAbsent(o, h -> new int[2])[shared ? 1 : 0]++;
		return true;
	}

	synchronized void unlock(Owner o, List<Object> key, boolean shared) {
		Map<Owner, int[]> holders = locks.get(key);
		int[] n = holders == null ? null : holders.get(o);
		if (n == null || n[shared ? 1 : 0] == 0) return;
		n[shared ? 1 : 0]--;
		if (n[0] + n[1] == 0) holders.remove(o);
		if (holders.isEmpty()) locks.remove(key);
		notifyAll();
	}

	synchronized void unlockAll(Owner o) {
		locks.values().forEach(h -> h.remove(o));
		locks.values().removeIf(Map::isEmpty);
		notifyAll();
	}
}
