package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.stub.StandInSession.Cursor;
import com.cyvodex.stub.StandInSession.Request;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the database server (which can't be had): statement batches (EB),
 * generated keys (GG), stored procedures (SP, DS, SU, SQ), several result sets (MS, MR) and result
 * sets the server holds by an object reference (FR, and FD with an oref). A procedure is an H2
 * alias on a public static Java method, found through INFORMATION_SCHEMA.ROUTINES. The stand-in
 * runs it itself by reflection when H2's CALL can't: a one-element array parameter (T[]) is INOUT,
 * OUT when the call binds nothing to it; a ResultSet[] parameter is a dynamic result set and takes
 * no place in the call; a ResultSet returned to a {? = call} is held by an object reference. H2's
 * built-in functions and plain aliases run through H2's own CALL.
 */
final class StandInStatements {

	static final int RESULT_SET_TYPE = -51; // an output holding a result-set object reference
	static final int IN = 1, INOUT = 2, RETURN = 5; // parameter directions (DatabaseMetaData.procedureColumn*)
	static final Pattern CALL = Pattern.compile("\\s*\\{?\\s*(\\?\\s*=\\s*)?call\\s+([^\\s(}]+)\\s*(\\((.*)\\))?\\s*\\}?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final String ROUTINE = "SELECT R.SPECIFIC_NAME, R.EXTERNAL_NAME, R.DTD_IDENTIFIER, P.PARAMETER_NAME"
			+ " FROM INFORMATION_SCHEMA.ROUTINES R LEFT JOIN INFORMATION_SCHEMA.PARAMETERS P"
			+ " ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME"
			+ " WHERE R.ROUTINE_SCHEMA = ? AND R.ROUTINE_NAME = ? AND R.EXTERNAL_NAME IS NOT NULL"
			+ " ORDER BY R.SPECIFIC_NAME, P.ORDINAL_POSITION";

	/** A prepared call: what the server reports of its parameters, and the results its last run left. */
	static final class Call {
		Method method; // null: H2's CALL runs it
		boolean query; // H2's CALL without a return marker: its rows are the result
		boolean ret; // the first parameter is the return value
		List<Integer> types = new ArrayList<>(), dirs = new ArrayList<>(), javaIndex = new ArrayList<>();
		List<String> names = new ArrayList<>();
		int resultSets; // ResultSet[] parameters
		Deque<ResultSet> results = new ArrayDeque<>();
	}

	/** The call on a cursor; a cursor without one is a plain statement (e.g. a dialect statement of PD). */
	static final Map<Cursor, Call> CALLS = Collections.synchronizedMap(new WeakHashMap<>());
	/** Result sets held by object reference, per session. */
	static final Map<StandInSession, Map<String, Cursor>> OREFS = Collections.synchronizedMap(new WeakHashMap<>());
	static final AtomicInteger OREF_NUMBERS = new AtomicInteger();

	static void register() {
		StandInSession.on("EB", StandInStatements::batch);
		StandInSession.on("GG", StandInStatements::generatedKeys);
		StandInSession.on("SP", (s, r) -> {
			Cursor c = callCursor(s, r.id, r.in.getString());
			ListWriter w = new ListWriter();
			describe(w, c, CALLS.get(c));
			s.reply(r, 0, w);
		});
		StandInSession.on("DS", StandInStatements::directCall);
		StandInSession.on("SU", StandInStatements::preparedCall);
		StandInSession.on("SQ", StandInStatements::preparedCall);
		StandInSession.on("MS", StandInStatements::multipleResults);
		StandInSession.on("MR", (s, r) -> {
			Cursor c = s.cursor(r.id);
			r.in.getInt(); // current: 1 or 3, both close the current result
			c.closeRows();
			ListWriter w = new ListWriter();
			s.reply(r, nextResult(s, w, c, CALLS.get(c)), w);
		});
		StandInSession.on("FR", (s, r) -> {
			Cursor c = oref(s, r.in.getString());
			ListWriter w = new ListWriter();
			StandInSession.columnInfo(w, c.rs.getMetaData());
			s.reply(r, StandInSession.block(w, c, s.prefetch) ? 0 : 100, w);
		});
		StandInSession.Handler fd = StandInSession.HANDLERS.get(StandInSession.type("FD"));
		StandInSession.on("FD", (s, r) -> {
			if (r.in.isEnd()) fd.handle(s, r);
			else s.rows(r, oref(s, r.in.getString())); // a result set held by object reference
		});
	}

	// ---- batches and generated keys

	/** EB: raw count, int 0, then per statement its text and one parameter set; replies a count each, -3 where it failed. */
	static void batch(StandInSession s, Request r) throws Exception {
		ListReader b = r.in;
		int n = StandInSession.le32(b.getRawBytes(4), 0);
		b.getInt(); // execute direction
		ListWriter w = new ListWriter();
		SQLException failed = null;
		for (int k = 0; k < n; k++) {
			Object o = b.getObject(); // a chunk count, or the one empty string of an empty text
			StringBuilder sql = new StringBuilder();
			if (o instanceof Number) {
				for (int j = ((Number) o).intValue(); j > 0; j--) sql.append(b.getString());
			}
			Object[] values = StandInSession.params(b)[0];
			try (PreparedStatement ps = s.db.prepareStatement(StandInSession.h2Sql(sql.toString()))) {
				for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
				w.set(ps.execute() ? 0 : Math.max(ps.getUpdateCount(), 0));
			} catch (SQLException e) {
				if (failed == null) failed = e;
				w.set(-3);
			}
		}
		if (failed != null) s.lastError = failed.getMessage();
		s.reply(r, failed == null ? 0 : StandInSession.code(failed), w);
	}

	/** GG: H2's generated keys of the cursor's last execution, all in one reply with code 100; none, an empty body. */
	static void generatedKeys(StandInSession s, Request r) throws Exception {
		Cursor c = s.cursor(r.id), keys = new Cursor();
		if (c.generated != null) { // H2 hands out its keys result once: a second GG gets the first one's reply
			s.reply(r, 100, c.generated);
			return;
		}
		StandInSession.open(keys, c.ps.getGeneratedKeys());
		ListWriter w = c.generated = new ListWriter();
		if (keys.h2Types.length > 0) {
			StandInSession.columnInfo(w, keys.rs.getMetaData());
			StandInSession.block(w, keys, Integer.MAX_VALUE);
		}
		keys.closeRows();
		s.reply(r, 100, w);
	}

	// ---- stored procedures

	/** Finds the procedure of a call text and puts a new cursor for it in id. */
	static Cursor callCursor(StandInSession s, int id, String sql) throws Exception {
		Matcher m = CALL.matcher(sql);
		if (!m.matches()) throw new SQLException("Not a procedure call: " + sql, null, 1);
		boolean marker = m.group(1) != null;
		String name = m.group(2), args = m.group(4);
		Cursor old = s.cursors.remove(id);
		if (old != null) old.close();
		Cursor c = new Cursor();
		Call call = new Call();
		String[] parts = name.split("\\.");
		String routine = unquote(parts[parts.length - 1]);
		String schema = parts.length > 1 ? unquote(parts[parts.length - 2]) : s.db.getSchema();
		PreparedStatement q = s.db.prepareStatement(ROUTINE);
		q.setString(1, schema);
		q.setString(2, routine);
		Map<String, List<String>> overloads = new LinkedHashMap<>(); // external name -> H2's parameter names
		String retName = "";
		try (ResultSet rs = q.executeQuery()) {
			while (rs.next()) {
				List<String> names = overloads.computeIfAbsent(rs.getString(2), k -> new ArrayList<>());
				if (rs.getString(4) != null) names.add(rs.getString(4));
				retName = rs.getString(3);
			}
		}
		List<String> names = null;
		for (Map.Entry<String, List<String>> e : overloads.entrySet()) {
			call.method = method(e.getKey(), e.getValue().size(), args == null || args.isBlank() ? 0 : StandInSession.items(args).size());
			names = e.getValue();
			if (call.method != null) break;
		}
		Method pm = call.method;
		Class<?>[] t = pm == null ? new Class<?>[0] : pm.getParameterTypes();
		boolean special = pm != null && marker && pm.getReturnType() == ResultSet.class;
		for (Class<?> p : t) special |= p.isArray() && p != byte[].class;
		if (special) {
			c.ps = q; // the cursor keeps the look-up as its H2 statement
			int k = t.length > 0 && t[0] == Connection.class ? 1 : 0;
			if (pm.getReturnType() != void.class) {
				call.ret = true;
				add(call, -1, sqlType(pm.getReturnType()), retName, RETURN);
			}
			for (int j = k; j < t.length; j++) {
				if (t[j] == ResultSet[].class) {
					call.resultSets++;
				} else {
					boolean array = t[j].isArray() && t[j] != byte[].class;
					add(call, j, sqlType(array ? t[j].getComponentType() : t[j]), names.get(j - k), array ? INOUT : IN);
				}
			}
		} else {
			q.close();
			call.method = null;
			call.query = !marker;
			c.ps = s.db.prepareStatement("CALL " + name + (args == null ? "" : "(" + args + ")"));
			ParameterMetaData md = c.ps.getParameterMetaData();
			c.paramTypes = new int[md.getParameterCount()];
			if (marker) {
				call.ret = true;
				int type = Types.VARCHAR; // H2 may not know the type of a function of untyped parameters
				try {
					type = StandInSession.wireType(c.ps.getMetaData().getColumnType(1));
				} catch (SQLException e) {
					// left VARCHAR: the value itself goes as its own type
				}
				add(call, -1, type, retName, RETURN);
			}
			for (int i = 0; i < c.paramTypes.length; i++) {
				c.paramTypes[i] = md.getParameterType(i + 1);
				String n = names != null && names.size() == c.paramTypes.length ? names.get(i) : "";
				add(call, i, StandInSession.wireType(c.paramTypes[i]), n, IN);
			}
		}
		s.cursors.put(id, c);
		CALLS.put(c, call);
		return c;
	}

	static void add(Call call, int javaIndex, int type, String name, int dir) {
		call.javaIndex.add(javaIndex);
		call.types.add(type);
		call.names.add(name);
		call.dirs.add(dir);
	}

	static String unquote(String n) {
		return n.startsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase();
	}

	/** The public static method an external name (class.method) names, with H2's parameter count and the call's arguments. */
	static Method method(String external, int h2Params, int arguments) throws ClassNotFoundException {
		String ext = external.replaceFirst("\\(.*", "");
		int dot = ext.lastIndexOf('.');
		for (Method m : Class.forName(ext.substring(0, dot)).getMethods()) {
			Class<?>[] t = m.getParameterTypes();
			int k = t.length > 0 && t[0] == Connection.class ? 1 : 0, sets = 0;
			for (Class<?> p : t) if (p == ResultSet[].class) sets++;
			if (m.getName().equals(ext.substring(dot + 1)) && Modifier.isStatic(m.getModifiers())
					&& t.length - k == h2Params && t.length - k - sets == arguments) return m;
		}
		return null;
	}

	static final Map<Class<?>, Integer> SQL_TYPES = new HashMap<>();
	static {
		Object[] pairs = {int.class, Types.INTEGER, Integer.class, Types.INTEGER, long.class, Types.BIGINT,
				Long.class, Types.BIGINT, short.class, Types.SMALLINT, Short.class, Types.SMALLINT, byte.class,
				Types.TINYINT, Byte.class, Types.TINYINT, double.class, Types.DOUBLE, Double.class, Types.DOUBLE,
				float.class, Types.DOUBLE, Float.class, Types.DOUBLE, boolean.class, Types.BIT, Boolean.class,
				Types.BIT, BigDecimal.class, Types.NUMERIC, byte[].class, Types.VARBINARY, java.sql.Date.class,
				Types.DATE, Time.class, Types.TIME, Timestamp.class, Types.TIMESTAMP, ResultSet.class,
				RESULT_SET_TYPE};
		for (int i = 0; i < pairs.length; i += 2) SQL_TYPES.put((Class<?>) pairs[i], (Integer) pairs[i + 1]);
	}

	/** The driver's type for a Java parameter or return type; anything else goes as text. */
	static int sqlType(Class<?> t) {
		return SQL_TYPES.getOrDefault(t, Types.VARCHAR);
	}

	/** SPMETA: kind (below 0 several result sets, else odd a query, above 1 a return value), COLS of a query, then the parameters. */
	static void describe(ListWriter w, Cursor c, Call call) throws SQLException {
		int kind = call.resultSets > 0 ? (call.ret ? -2 : -1) : (call.ret ? 2 : 0) + (call.query ? 1 : 0);
		w.set(kind);
		if (kind == 1) StandInSession.columnInfo(w, c.ps.getMetaData());
		w.set(call.types.size());
		for (int i = 0; i < call.types.size(); i++) {
			w.set(call.types.get(i));
			w.set(0); // precision
			w.set(0); // scale
			w.set(ParameterMetaData.parameterNullableUnknown);
			w.set(call.names.get(i));
			w.set(call.dirs.get(i));
		}
	}

	/** DS: prepares as SP and runs at once, unless the procedure has several result sets (MS follows). */
	static void directCall(StandInSession s, Request r) throws Exception {
		Cursor c = callCursor(s, r.id, r.in.getString());
		for (int k = 0; k < 3; k++) r.in.getInt(); // scroll, query timeout, maxRows
		Call call = CALLS.get(c);
		ListWriter w = new ListWriter();
		describe(w, c, call);
		if (call.resultSets > 0) {
			s.reply(r, 0, w);
			return;
		}
		execute(s, r, c, call, w);
	}

	/** SU and SQ: three ints (SU: 0, 0, maxRows; SQ: scroll, query timeout, maxRows), then the parameters. */
	static void preparedCall(StandInSession s, Request r) throws Exception {
		Cursor c = s.cursor(r.id);
		Call call = CALLS.get(c);
		if (call == null) throw new SQLException("Cursor " + r.id + " holds no procedure call", null, 404);
		for (int k = 0; k < 3; k++) r.in.getInt();
		execute(s, r, c, call, new ListWriter());
	}

	/** Runs the call and replies OUTS after what w holds: then an update count, or for a query its rows in a second message. */
	static void execute(StandInSession s, Request r, Cursor c, Call call, ListWriter w) throws Exception {
		run(s, c, call, r.in, w);
		if (!call.query) w.set(0); // a procedure changes no rows the server counts
		s.reply(r, 0, w);
		if (call.query) s.rows(r, c);
	}

	/** MS: runs the call (or a plain statement, e.g. one PD prepared) and replies OUTS, then its first result. */
	static void multipleResults(StandInSession s, Request r) throws Exception {
		Cursor c = s.cursor(r.id);
		r.in.getInt(); // scroll
		r.in.getInt(); // query timeout
		Call call = CALLS.get(c);
		ListWriter w = new ListWriter();
		if (call == null) { // PARAMS, one result, no OUTS
			Object[][] sets = StandInSession.params(r.in);
			c.closeRows();
			StandInSession.bind(c, sets.length > 0 ? sets[0] : new Object[0]);
			if (c.ps.execute()) {
				call = new Call();
				call.results.add(c.ps.getResultSet());
			} else {
				w.set(c.ps.getUpdateCount()); // results: an update count, which the caller reads again
				w.set(c.ps.getUpdateCount());
				s.reply(r, 100, w);
				return;
			}
		} else {
			run(s, c, call, r.in, w);
		}
		s.reply(r, nextResult(s, w, c, call), w);
	}

	/** int results: -1, COLS and rows of the next result set (code 0 while rows remain), or -2 when none is left. */
	static int nextResult(StandInSession s, ListWriter w, Cursor c, Call call) throws Exception {
		ResultSet rs = call == null ? null : call.results.poll();
		if (rs == null) {
			w.set(-2);
			return 100;
		}
		StandInSession.open(c, rs);
		w.set(-1);
		StandInSession.columnInfo(w, rs.getMetaData());
		return StandInSession.block(w, c, s.prefetch) ? 0 : 100;
	}

	/** Reads the parameters (int sets, int n, the values; undefined for OUT and defaults), runs the call and writes OUTS. */
	static void run(StandInSession s, Cursor c, Call call, ListReader in, ListWriter w) throws Exception {
		in.getInt(); // sets: one
		int n = in.getInt(), first = call.ret ? 1 : 0;
		if (n != call.types.size() - first) throw new SQLException("Parameter list mismatch.", null, 7001);
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
			int off = in.getOffsetThenNext();
			in.jump(off);
			values[i] = in.getObject();
			boolean undefined = in.getBuffer()[off] == 1;
			if (undefined && call.dirs.get(first + i) == IN) {
				throw new SQLException("No value for parameter " + call.names.get(first + i), null, 7001);
			}
			if (undefined) values[i] = null;
		}
		call.results.clear();
		if (call.method == null) {
			c.closeRows();
			StandInSession.bind(c, values);
			if (call.query) {
				c.ps.execute();
				StandInSession.open(c, c.ps.getResultSet());
			} else {
				try (ResultSet rs = c.ps.executeQuery()) {
					rs.next();
					put(s, w, rs.getObject(1));
				}
			}
			for (int i = 0; i < n; i++) w.setUndefined();
			return;
		}
		Class<?>[] t = call.method.getParameterTypes();
		Object[] args = new Object[t.length];
		List<ResultSet[]> sets = new ArrayList<>();
		for (int j = 0; j < t.length; j++) {
			if (t[j] == Connection.class) {
				args[j] = s.db;
			} else if (t[j] == ResultSet[].class) {
				sets.add((ResultSet[]) (args[j] = new ResultSet[1]));
			}
		}
		for (int i = 0; i < n; i++) {
			int j = call.javaIndex.get(first + i);
			if (call.dirs.get(first + i) == IN) {
				args[j] = convert(values[i], t[j]);
			} else {
				args[j] = Array.newInstance(t[j].getComponentType(), 1);
				if (values[i] != null) Array.set(args[j], 0, convert(values[i], t[j].getComponentType())); // INOUT
			}
		}
		Object result;
		try {
			result = call.method.invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof SQLException) throw (SQLException) e.getCause();
			throw new SQLException(String.valueOf(e.getCause()), null, 400);
		} catch (IllegalArgumentException e) {
			throw new SQLException(e.toString(), null, 400);
		}
		if (call.ret) put(s, w, result);
		for (int i = 0; i < n; i++) {
			int j = call.javaIndex.get(first + i);
			if (call.dirs.get(first + i) == IN) w.setUndefined();
			else put(s, w, Array.get(args[j], 0));
		}
		for (ResultSet[] set : sets) {
			if (set[0] != null) call.results.add(set[0]);
		}
	}

	/** A bound value (Long, BigDecimal, Double, String) as the Java type of a parameter. */
	static Object convert(Object v, Class<?> t) {
		if (v == null || t.isInstance(v)) return v;
		String x = v.toString();
		if (t == String.class) return x;
		if (t == byte[].class) return x.getBytes(StandardCharsets.ISO_8859_1);
		if (t == java.sql.Date.class) return java.sql.Date.valueOf(x);
		if (t == Time.class) return Time.valueOf(x);
		if (t == Timestamp.class) return Timestamp.valueOf(x);
		BigDecimal d = new BigDecimal(x);
		if (t == boolean.class || t == Boolean.class) return d.signum() != 0;
		if (t == int.class || t == Integer.class) return d.intValue();
		if (t == long.class || t == Long.class) return d.longValue();
		if (t == short.class || t == Short.class) return d.shortValue();
		if (t == byte.class || t == Byte.class) return d.byteValue();
		if (t == double.class || t == Double.class) return d.doubleValue();
		if (t == float.class || t == Float.class) return d.floatValue();
		return d;
	}

	/** One output item: a result set as a new object reference, dates and times as ODBC text. */
	static void put(StandInSession s, ListWriter w, Object v) throws SQLException {
		if (v instanceof ResultSet) {
			String oref = OREF_NUMBERS.incrementAndGet() + "@java.sql.ResultSet";
			Cursor c = new Cursor();
			StandInSession.open(c, (ResultSet) v);
			OREFS.computeIfAbsent(s, k -> Collections.synchronizedMap(new HashMap<>())).put(oref, c);
			w.setOref(oref, null, true);
			return;
		}
		if (v instanceof java.util.Date) v = v.toString();
		if (v instanceof Boolean) v = (Boolean) v ? 1 : 0;
		w.setObject(v);
	}

	static Cursor oref(StandInSession s, String oref) throws SQLException {
		Cursor c = OREFS.getOrDefault(s, Collections.emptyMap()).get(oref);
		if (c == null || c.rs == null) throw new SQLException("No result set for object reference " + oref, null, 400);
		return c;
	}
}
