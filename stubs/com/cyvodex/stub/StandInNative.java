/*
 * Stand-in for the database server's native API (SYSIO), which can't be had: globals and locks in
 * StandInGlobals, native transactions that undo global changes, and calls. A class method or
 * routine that the server itself names is answered by a handler in SERVER_METHODS (others may add
 * theirs); any other class is a Java class on the stand-in's class path, reached by reflection:
 * its public static methods, its constructors as %New, and the public methods and fields of the
 * objects made, which the session holds under object references (OREF).
 *
 * Replies (shared notes/native.md §3): code 0xCA00 on success, 0xCA00 + N and one string item on
 * error N. N: 1009 undefined node (the driver's own), and the stand-in's 1010 bad subscript,
 * 1011 lock timeout, 1012 no such class, method or property, 1013 exception in the called code,
 * 1014 unknown object reference, 1015 any other failure.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

final class StandInNative {

	static final int SYSIO = 0xC240, SUCCESS = 0xCA00;
	static final int UNDEFINED = 1009, SUBSCRIPT = 1010, LOCK_TIMEOUT = 1011, NO_SUCH = 1012, THROWN = 1013,
			BAD_OREF = 1014, OTHER = 1015;

	/** A server-side class method ("Class.Method") or routine ("label^routine") the stand-in answers itself. */
	interface ServerMethod {
		Object call(StandInSession s, Object[] args) throws Exception;
	}

	static final Map<String, ServerMethod> SERVER_METHODS = new ConcurrentHashMap<>();

	/** An error reply: its code and text. */
	static final class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One session's native state: its transaction journal, lock side and objects. */
	static final class State {
		StandInGlobals globals;
		StandInGlobals.Owner owner;
		int level;
		final List<Object[]> journal = new ArrayList<>(); // {global, key, old value}
		final List<Integer> marks = new ArrayList<>(); // journal size at each TSTART
		final Map<String, Object> objects = new HashMap<>();
		final Map<Object, String> orefs = new IdentityHashMap<>();
		final Map<String, Integer> refs = new HashMap<>(); // references sent and not yet released
		int nextOref;
	}

	/** Weak keys: a session's state goes with it (its locks are freed once its socket is closed). */
	private static final Map<StandInSession, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	static State state(StandInSession s) throws Exception {
		State n = STATES.get(s);
		if (n == null) {
			n = new State();
			n.globals = StandInGlobals.of(s.db.getMetaData().getURL());
			n.owner = new StandInGlobals.Owner(s.socket);
			STATES.put(s, n);
		}
		return n;
	}

	/** One opcode: reads the request, writes the reply body; may return bytes sent unframed after the reply. */
	interface Op {
		byte[] run(StandInSession s, State n, ListReader in, ListWriter out) throws Exception;
	}

	private static void op(int code, Op op) {
		StandInSession.HANDLERS.put(SYSIO + code, (s, r) -> {
			ListWriter out = new ListWriter();
			byte[] after;
			try {
				after = op.run(s, state(s), r.in, out);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				s.reply(r, SUCCESS + (t instanceof Failure ? ((Failure) t).code : e != t ? THROWN : OTHER),
						s.text(t instanceof Failure ? t.getMessage() : t.toString()));
				return;
			}
			s.reply(r, SUCCESS, out);
			if (after != null) {
				s.out.write(after);
				s.out.flush();
			}
		});
	}

	static void register() {
		StandInSession.NO_REPLY.add(SYSIO); // SYSIO_STOP
		StandInSession.HANDLERS.put(SYSIO, (s, r) -> { });
		op(1, StandInNative::getNode); // GET_NODE
		op(2, StandInNative::setNode); // SET_NODE
		op(3, StandInNative::killNode); // KILL_NODE
		op(5, StandInNative::order); // ORDER
		op(6, StandInNative::increment); // INCREMENT
		op(8, (s, n, in, out) -> result(n, out, routine(s, n, in))); // VALUE_FUNCTION
		op(9, (s, n, in, out) -> { // DATA
			Ref g = global(in);
			in.next(); // flags
			out.set(n.globals.data(g.name, g.key));
			return null;
		});
		op(10, StandInNative::subnodes); // GET_SUBNODES
		op(11, (s, n, in, out) -> result(n, out, classMethod(s, n, in))); // VALUE_CLASSMETHOD
		op(12, (s, n, in, out) -> { classMethod(s, n, in); return null; }); // VOID_CLASSMETHOD
		op(14, StandInNative::lock); // LOCK
		op(15, (s, n, in, out) -> { // UNLOCK
			Ref g = global(in);
			n.globals.unlock(n.owner, g.lockKey(), shared(in));
			return null;
		});
		op(16, (s, n, in, out) -> { n.globals.unlockAll(n.owner); return null; }); // UNLOCK_ALL
		// Only the native level and a journal mark change; the session's H2 connection starts no
		// transaction, so SQL changes stay outside this level, unlike the real server, where SQL
		// rows live in globals under the same transaction.
		op(17, (s, n, in, out) -> { n.level++; n.marks.add(n.journal.size()); return null; }); // TSTART
		op(18, (s, n, in, out) -> { commit(n); return null; }); // TCOMMIT
		op(19, (s, n, in, out) -> { rollback(n, 0); return null; }); // TROLLBACK
		op(20, (s, n, in, out) -> { rollback(n, n.marks.size() - 1); return null; }); // TROLLBACK_ONE
		op(21, (s, n, in, out) -> { out.set(n.level); return null; }); // GET_TLEVEL
		op(26, (s, n, in, out) -> { routine(s, n, in); return null; }); // VOID_PROCEDURE
		op(27, (s, n, in, out) -> result(n, out, method(n, in))); // VALUE_METHOD
		op(28, (s, n, in, out) -> { method(n, in); return null; }); // VOID_METHOD
		op(29, (s, n, in, out) -> { // GET_PROPERTY
			Object o = decode(n, raw(in));
			return result(n, out, field(o, in.getString()).get(o));
		});
		op(30, StandInNative::setField); // SET_PROPERTY
		StandInSession.on("Y9", (s, r) -> { // a gateway's Java object: a new OREF stands for it
			r.in.getInt();
			ListWriter w = new ListWriter();
			w.set(oref(state(s), new RemoteObject(r.in.getString())));
			s.reply(r, 0, w);
		});
		SERVER_METHODS.put("%SYSTEM.Version.GetVersion", (s, a) -> {
			DatabaseMetaData md = s.db.getMetaData(); // the text the connect reply gives
			// The version text names H2 and its version, not the real server's product and build.
			return "Stand-in server on H2 Version " + md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion();
		});
		SERVER_METHODS.put("%Net.Remote.Gateway.%ReleaseObjects", (s, a) -> release(state(s), (String) a[0]));
	}

	// ---- items

	/** The next item as sent: its bytes, prefix included. */
	static byte[] raw(ListReader in) throws Exception {
		byte[] b = in.getBuffer();
		int off = in.getOffsetThenNext(), len = b[off] & 0xFF;
		if (len == 0) {
			len = (b[off + 1] & 0xFF) | (b[off + 2] & 0xFF) << 8;
			len = len != 0 ? len + 3 : StandInSession.le32(b, off + 3) + 7;
		}
		return Arrays.copyOfRange(b, off, off + len);
	}

	static boolean isOref(byte[] item) {
		int len = item[0] & 0xFF, head = len == 1 ? 0 : len != 0 ? 2 : (item[1] | item[2]) != 0 ? 4 : 8;
		return head > 0 && (item[head - 1] == 25 || item[head - 1] == 26);
	}

	/** An item's value: String, Long, BigDecimal or Double, null for no data; an OREF as its object. */
	static Object decode(State n, byte[] item) throws Exception {
		ListReader r = new ListReader(item, item.length, null);
		if (!isOref(item)) return r.getObject();
		String oref = r.getString();
		if (!n.objects.containsKey(oref)) throw new Failure(BAD_OREF, "<INVALID OREF> " + oref);
		return n.objects.get(oref);
	}

	/** A reply value: numbers, text and bytes as themselves, any other object by its OREF. */
	static void put(State n, ListWriter w, Object v) throws Exception {
		if (v == null) w.setNull();
		else if (v instanceof String || v instanceof Character || v instanceof java.util.Date) w.set(v.toString());
		else if (v instanceof Boolean) w.set((Boolean) v ? 1 : 0);
		else if (v instanceof Double || v instanceof Float) w.set(((Number) v).doubleValue());
		else if (v instanceof BigDecimal) w.set((BigDecimal) v);
		else if (v instanceof Number) w.set(((Number) v).longValue());
		else if (v instanceof byte[]) w.set((byte[]) v);
		else if (v instanceof SQLException) w.set(status((SQLException) v));
		else w.setOref(oref(n, v), null, true);
	}

	/**
	 * An SQLException returned (not thrown) is an error status: "0 ", then one item holding
	 * $lb(code, text), then an undefined item; the layout classMethodStatusCode reads.
	 */
	static byte[] status(SQLException e) throws SQLException {
		ListWriter error = new ListWriter(), st = new ListWriter();
		error.set(e.getErrorCode());
		error.set(e.getMessage());
		st.append("0 ".getBytes(StandardCharsets.ISO_8859_1));
		st.set(error.getData());
		st.setUndefined();
		return st.getData();
	}

	static byte[] result(State n, ListWriter out, Object v) throws Exception {
		put(n, out, v);
		return null;
	}

	/** The object's reference, made on first use; counts one more reference held by the client. */
	static String oref(State n, Object v) {
		String oref = n.orefs.get(v);
		if (oref == null) {
			oref = ++n.nextOref + "@" + v.getClass().getName();
			n.orefs.put(v, oref);
			n.objects.put(oref, v);
		}
		n.refs.merge(oref, 1, Integer::sum);
		return oref;
	}

	/** The server's side of an object that lives in a gateway client. */
	static final class RemoteObject {
		final String className;

		RemoteObject(String className) {
			this.className = className;
		}
	}

	/** %ReleaseObjects: drops one reference for each listed OREF; returns those no longer referenced. */
	static String release(State n, String list) {
		StringBuilder gone = new StringBuilder();
		for (String oref : list == null ? new String[0] : list.split(",")) {
			Integer left = n.refs.computeIfPresent(oref, (k, c) -> c > 1 ? c - 1 : null);
			if (left == null && n.objects.containsKey(oref)) {
				n.orefs.remove(n.objects.remove(oref));
				gone.append(oref).append(',');
			}
		}
		return gone.length() == 0 ? null : gone.substring(0, gone.length() - 1);
	}

	// ---- globals

	/** A reference: the name, then argc and the subscripts or arguments (raw items). */
	static final class Ref {
		String name;
		List<Object> key = new ArrayList<>();
		Object last; // ORDER: the last subscript, which may be null

		List<Object> lockKey() {
			List<Object> k = new ArrayList<>();
			k.add(name);
			k.addAll(key);
			return k;
		}
	}

	static Ref global(ListReader in) throws Exception {
		return global(in, false);
	}

	static Ref global(ListReader in, boolean lastMayBeNull) throws Exception {
		Ref g = new Ref();
		g.name = in.getString();
		if (g.name == null || g.name.isEmpty()) throw new Failure(SUBSCRIPT, "<SUBSCRIPT> no global name");
		if (g.name.startsWith("^")) g.name = g.name.substring(1);
		for (int i = in.getInt(); i > 0; i--) {
			Object v = in.getObject();
			if (v == null && !(lastMayBeNull && i == 1) || "".equals(v))
				throw new Failure(SUBSCRIPT, "<SUBSCRIPT> ^" + g.name + g.key + " null subscript");
			if (lastMayBeNull && i == 1) g.last = v == null ? null : StandInGlobals.subscript(v);
			else g.key.add(StandInGlobals.subscript(v));
		}
		return g;
	}

	private static byte[] getNode(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		byte[] v = n.globals.get(g.name, g.key);
		if (v == null) throw new Failure(UNDEFINED, "<UNDEFINED> ^" + g.name + g.key);
		out.append(v);
		return null;
	}

	private static byte[] setNode(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		journal(n, g.name, g.key, n.globals.set(g.name, g.key, raw(in)));
		return null;
	}

	private static byte[] killNode(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		for (Map.Entry<List<Object>, byte[]> e : n.globals.kill(g.name, g.key).entrySet()) journal(n, g.name, e.getKey(), e.getValue());
		return null;
	}

	private static byte[] increment(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		Object by = in.getObject();
		synchronized (n.globals) {
			byte[] old = n.globals.get(g.name, g.key);
			Object v = old == null ? null : decode(n, old);
			BigDecimal sum = number(v).add(by == null ? BigDecimal.ONE : number(by));
			ListWriter w = new ListWriter();
			try {
				w.set(sum.longValueExact());
			} catch (ArithmeticException e) {
				w.set(sum); // not a whole number that fits a long
			}
			journal(n, g.name, g.key, n.globals.set(g.name, g.key, w.getData()));
			out.append(w.getData());
		}
		return null;
	}

	/** A value as a number, the way the server reads one: the leading numeric part of text, else 0. */
	static BigDecimal number(Object v) {
		if (v == null) return BigDecimal.ZERO;
		String t = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").matcher(t);
		return m.find() ? new BigDecimal(m.group()) : BigDecimal.ZERO;
	}

	private static byte[] order(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in, true);
		boolean reverse = (in.getInt() & 4) != 0;
		Object sub = n.globals.order(g.name, g.key, g.last, reverse);
		byte[] v = sub == null ? null : n.globals.get(g.name, StandInGlobals.with(g.key, sub));
		if (sub == null) out.setNull();
		else out.set(StandInGlobals.text(sub));
		if (v == null) out.setNull();
		else out.append(v);
		return null;
	}

	/** GET_SUBNODES: after the reply, unframed, each child's subscript and value (undefined when it has none), then 02 FF. */
	private static byte[] subnodes(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		in.next(); // flags
		ListWriter w = new ListWriter();
		synchronized (n.globals) {
			if (n.globals.data(g.name, g.key) < 10) throw new Failure(UNDEFINED, "<UNDEFINED> ^" + g.name + g.key);
			for (Object sub : n.globals.children(g.name, g.key)) {
				w.set(StandInGlobals.text(sub));
				byte[] v = n.globals.get(g.name, StandInGlobals.with(g.key, sub));
				if (v == null) w.setUndefined();
				else w.append(v);
			}
		}
		w.append(new byte[] {2, (byte) 0xFF});
		return w.getData();
	}

	// ---- transactions

	static void journal(State n, String name, List<Object> key, byte[] old) {
		if (n.level > 0) n.journal.add(new Object[] {name, key, old});
	}

	static void commit(State n) {
		if (n.level == 0) return;
		n.level--;
		n.marks.remove(n.marks.size() - 1);
		if (n.level == 0) n.journal.clear();
	}

	/** Undoes the changes made since the TSTART of level to + 1 and leaves that level. */
	@SuppressWarnings("unchecked")
	static void rollback(State n, int to) {
		if (n.level == 0) return;
		// Only global changes in this journal are undone; the H2 connection is left as it is, so
		// SQL changes made since TSTART survive the rollback in this stub.
		int from = n.marks.get(to);
		for (int i = n.journal.size() - 1; i >= from; i--) {
			Object[] e = n.journal.remove(i);
			n.globals.set((String) e[0], (List<Object>) e[1], (byte[]) e[2]);
		}
		n.marks.subList(to, n.marks.size()).clear();
		n.level = to;
	}

	// ---- locks

	static boolean shared(ListReader in) throws Exception {
		String mode = in.getString();
		return mode != null && mode.toUpperCase().contains("S");
	}

	private static byte[] lock(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Ref g = global(in);
		boolean shared = shared(in);
		Object timeout = in.getObject();
		if (!n.globals.lock(n.owner, g.lockKey(), shared, timeout == null ? null : ((Number) timeout).intValue()))
			throw new Failure(LOCK_TIMEOUT, "<LOCK TIMEOUT> ^" + g.name + g.key);
		return null;
	}

	// ---- calls

	private static Object[] args(State n, ListReader in) throws Exception {
		Object[] a = new Object[in.getInt()];
		for (int i = 0; i < a.length; i++) a[i] = decode(n, raw(in));
		return a;
	}

	static Object classMethod(StandInSession s, State n, ListReader in) throws Exception {
		String cls = in.getString(), name = in.getString();
		Object[] a = args(n, in);
		ServerMethod m = SERVER_METHODS.get(cls + "." + name);
		return m != null ? m.call(s, a) : call(type(cls), null, name, a);
	}

	static Object routine(StandInSession s, State n, ListReader in) throws Exception {
		String label = in.getString(), routine = in.getString();
		Object[] a = args(n, in);
		ServerMethod m = SERVER_METHODS.get(label + "^" + routine);
		return m != null ? m.call(s, a) : call(type(routine), null, label, a);
	}

	static Object method(State n, ListReader in) throws Exception {
		Object o = decode(n, raw(in));
		String name = in.getString();
		return call(o.getClass(), o, name, args(n, in));
	}

	static Field field(Object o, String name) throws Failure {
		try {
			return o.getClass().getField(name);
		} catch (NoSuchFieldException e) {
			throw new Failure(NO_SUCH, "<PROPERTY DOES NOT EXIST> " + name + "," + o.getClass().getName());
		}
	}

	private static byte[] setField(StandInSession s, State n, ListReader in, ListWriter out) throws Exception {
		Object o = decode(n, raw(in));
		String name = in.getString();
		Object v = decode(n, raw(in));
		Field f = field(o, name);
		Object c = convert(v, f.getType());
		if (c == NO) throw new Failure(OTHER, "<INVALID VALUE> " + name + " = " + v);
		f.set(o, c);
		return null;
	}

	static Class<?> type(String name) throws Failure {
		try {
			return Class.forName(name, true, StandInNative.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new Failure(NO_SUCH, "<CLASS DOES NOT EXIST> " + name);
		}
	}

	/** Calls the public method (static when target is null; a constructor for %New) whose parameters take the arguments. */
	static Object call(Class<?> c, Object target, String name, Object[] args) throws Exception {
		List<Executable> found = new ArrayList<>();
		if (target == null && "%New".equals(name)) found.addAll(Arrays.asList(c.getConstructors()));
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && (target == null) == Modifier.isStatic(m.getModifiers())) found.add(m);
		}
		for (Executable e : found) {
			Class<?>[] types = e.getParameterTypes();
			if (types.length != args.length) continue;
			Object[] a = new Object[args.length];
			for (int i = 0; a != null && i < a.length; i++) {
				if ((a[i] = convert(args[i], types[i])) == NO) a = null;
			}
			if (a == null) continue;
			return e instanceof Method ? ((Method) e).invoke(target, a) : ((Constructor<?>) e).newInstance(a);
		}
		throw new Failure(NO_SUCH, "<METHOD DOES NOT EXIST> " + name + "," + c.getName());
	}

	private static final Object NO = new Object();

	/** A decoded argument as a parameter type: numbers and text convert as the server's values do; NO when not. */
	static Object convert(Object v, Class<?> type) {
		Class<?> t = MethodType.methodType(type).wrap().returnType();
		if (v == null) return type.isPrimitive() ? NO : null;
		if (t.isInstance(v)) return v;
		if (!(v instanceof String || v instanceof Number)) return NO;
		String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		try {
			if (t == String.class) return s;
			if (t == byte[].class) return s.getBytes(StandardCharsets.ISO_8859_1);
			if (t == Double.class) return Double.valueOf(s);
			if (t == Float.class) return Float.valueOf(s);
			BigDecimal d = new BigDecimal(s);
			if (t == BigDecimal.class) return d;
			if (t == Boolean.class) return d.signum() != 0;
			if (t == Long.class) return d.longValueExact();
			if (t == Integer.class) return d.intValueExact();
			if (t == Short.class) return d.shortValueExact();
			if (t == Byte.class) return d.byteValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			// not this type
		}
		return NO;
	}
}
