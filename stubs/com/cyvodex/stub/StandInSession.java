/*
 * Serves one client socket over an H2 connection: run() reads 14-byte headers, joins a message's
 * fragments while bit 31 of the id is set, and dispatches each request through HANDLERS, which the
 * static block fills with its own handlers and those the sibling classes register. Until db is
 * set, only HS, CN and the UNCONNECTED types are served. When a handler fails, its message goes to
 * lastError for OE, and code() maps the exception to the reply's error field, unless the type is
 * in NO_REPLY. Cursors are keyed by the request's statement id and pair an H2 PreparedStatement
 * with its open result; newCursor rewrites %ID to _ROWID_ and replaces any earlier cursor with
 * that id. Rows go out in blocks no longer than the prefetch size, except that a block always
 * carries at least one row, and a row that does not fit waits in pending for the next FD. When the
 * loop ends, close() hangs up, drops the cursors, closes the H2 connection and tells the server.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One client connection of the stand-in server: reads requests (joining their fragments), hands
 * each to the handler registered for its type and writes the reply. A handler that fails with an
 * SQLException gets an error reply with the wire code (protocol.md §4); the client then asks for
 * the text with OE. Messages that get no reply never get an error reply either.
 */
final class StandInSession implements Runnable {

	/** A handler for one message type; it writes its own replies. */
	interface Handler {
		void handle(StandInSession s, Request r) throws Exception;
	}

	static final class Request {
		int count;
		int id;
		int type;
		ListReader in;
	}

	/** One client cursor: its H2 statement and, while rows remain, its open result. */
	static final class Cursor {
		PreparedStatement ps;
		String sql, keys; // its H2 text, and the key columns it returns (agk: -1 for every generated one)
		ListWriter generated; // GG's reply for the last update, kept: H2 hands out its keys result once
		int[] paramTypes;
		ResultSet rs;
		int[] h2Types; // column types as H2 reports them
		boolean shardedInsert; // an INSERT into a sharded table (StandInSharding)
		byte[] pending; // an encoded row not sent yet

		void closeRows() throws SQLException {
			if (rs != null) rs.close();
			rs = null;
			pending = null;
		}

		void close() throws SQLException {
			closeRows();
			if (ps != null) ps.close(); // a metadata cursor has rows only
		}
	}

	/** Handlers by message type: two ASCII bytes, or a native-API code, as the little-endian short of header bytes 12-13. */
	static final Map<Integer, Handler> HANDLERS = new HashMap<>();
	static final Set<Integer> NO_REPLY = new HashSet<>();
	static final Set<Integer> UNCONNECTED = new HashSet<>(); // served before CN too, besides HS
	static final int HS = type("HS"), CN = type("CN");

	static int type(String code) {
		return code.charAt(0) | code.charAt(1) << 8;
	}

	static void on(String code, Handler h) {
		HANDLERS.put(type(code), h);
	}

	static {
		on("HS", StandInSession::handshake);
		on("CN", StandInSession::connect);
		on("DC", (s, r) -> s.close());
		on("OE", (s, r) -> s.reply(r, 0, s.text(s.lastError)));
		on("PB", StandInSession::prefetchSize);
		on("AN", (s, r) -> s.db.setAutoCommit(true));
		on("AF", (s, r) -> s.db.setAutoCommit(false));
		on("TC", (s, r) -> { s.db.commit(); s.reply(r, 0, null); });
		on("TR", (s, r) -> { s.db.rollback(); s.reply(r, 0, null); });
		on("DQ", StandInSession::directQuery);
		on("PQ", StandInSession::preparedQuery);
		on("FD", (s, r) -> s.rows(r, s.cursor(r.id)));
		on("DU", StandInSession::directUpdate);
		on("PU", StandInSession::preparedUpdate);
		on("PP", StandInSession::prepare);
		on("CC", (s, r) -> { Cursor c = s.cursors.get(r.id); if (c != null) c.closeRows(); });
		on("UC", StandInSession::dropCursors);
		StandInScrolling.register();
		StandInMetadata.register();
		StandInStreams.register();
		StandInStatements.register();
		for (String c : new String[] {"DC", "AN", "AF", "RC", "RU", "UC", "RN", "CS", "CC"}) {
			NO_REPLY.add(type(c));
		}
		StandInNative.register();
		StandInSharding.register();
		StandInConnections.register();
	}

	final StandInServer server;
	final Socket socket;
	DataInputStream in; // both move to the shared-memory channel (StandInSharedMemory)
	OutputStream out;
	Connection db;
	final Map<Integer, Cursor> cursors = new HashMap<>();
	int prefetch = 32768;
	String lastError = "";
	String job; // the job number CN gave out; EI names it
	int streamPrefetch; // SN
	final Map<Integer, String> clientInfo = new HashMap<>(); // CG: values by code

	StandInSession(StandInServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			while (!socket.isClosed()) {
				Request r = read();
				if (r == null && StandInSharedMemory.takeOver(this)) continue;
				if (r == null) break;
				Handler h = HANDLERS.get(r.type);
				try {
					if (h == null) {
						throw new SQLException("Unknown message type " + name(r.type), null, 400);
					}
					if (db == null && r.type != HS && r.type != CN && !UNCONNECTED.contains(r.type)) {
						throw new SQLException("Not connected", null, 401);
					}
					h.handle(this, r);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					if (!NO_REPLY.contains(r.type)) {
						lastError = String.valueOf(e.getMessage());
						reply(r, e instanceof SQLException ? code((SQLException) e) : 400, null);
					}
				}
			}
		} catch (IOException e) {
			// the client went away, or stop() closed the socket
		} finally {
			close();
		}
	}

	/** Wire error code for an exception: the stand-in's own carry it (no SQLState), H2's are mapped. */
	static int code(SQLException e) {
		String state = e.getSQLState();
		if (state == null) return e.getErrorCode();
		if (state.startsWith("23")) return 104;
		switch (state) {
		case "42S02":
		case "42S03":
		case "42S04": // H2's table not found, with candidates, in an empty database
			return 30;
		case "42S22":
			return 31;
		case "42000":
		case "42001":
			return 1;
		default:
			return 400;
		}
	}

	/** Ends the connection from another thread (stop): the session's own thread then cleans up. */
	void hangUp() {
		StandInSharedMemory.hangUp(this);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	void close() {
		hangUp();
		cursors.clear();
		try {
			if (db != null) db.close(); // closes its statements too
		} catch (SQLException e) {
			// closing anyway
		}
		server.ended(this);
	}

	// ---- framing

	Request read() throws IOException {
		byte[] h = new byte[14];
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int id;
		do {
			try {
				in.readFully(h);
			} catch (EOFException e) {
				return null;
			}
			byte[] b = new byte[le32(h, 0)];
			in.readFully(b);
			body.write(b);
			id = le32(h, 8);
		} while (id < 0); // bit 31: more fragments of this message follow
		Request r = new Request();
		r.count = le32(h, 4);
		r.id = id;
		r.type = (h[12] & 0xFF) | (h[13] & 0xFF) << 8;
		byte[] all = body.toByteArray();
		r.in = new ListReader(all, all.length, null);
		return r;
	}

	/** Sends the reply to r: its count and statement id echoed, the error code where the request had its type. */
	void reply(Request r, int error, ListWriter body) throws IOException {
		int n = body == null ? 0 : body.getLength();
		byte[] m = new byte[14 + n];
		le32(m, 0, n);
		le32(m, 4, r.count);
		le32(m, 8, r.id);
		m[12] = (byte) error;
		m[13] = (byte) (error >> 8);
		if (n > 0) System.arraycopy(body.getBuffer(), 0, m, 14, n);
		out.write(m);
		out.flush();
	}

	static int le32(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	static void le32(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> 8 * i);
	}

	static String name(int type) {
		return type >= 0xC240 ? "native " + (type - 0xC240) : "" + (char) (type & 0xFF) + (char) (type >> 8);
	}

	ListWriter text(String s) throws SQLException {
		ListWriter w = new ListWriter();
		w.set(s);
		return w;
	}

	// ---- connecting

	private void handshake(Request r) throws Exception {
		ListWriter w = new ListWriter();
		w.append(new byte[] {58, 0, 1, 0}); // protocol version 58, Unicode server
		w.set("UNICODE");
		reply(r, 0, w);
	}

	private void connect(Request r) throws Exception {
		ListReader b = r.in;
		String namespace = b.getString();
		String user = b.getString();
		String password = b.getString();
		for (int i = 0; i < 4; i++) b.next(); // OS user, machine, program, OS info
		String host = b.getString(); // the client's address, or SHM|... when it asks for shared memory
		b.next(); // event class
		boolean autoCommit = b.getInt() == 1;
		int isolation = b.getInt();
		if (!Objects.equals(user, scramble(server.user)) || !Objects.equals(password, scramble(server.password))) {
			reply(r, 402, null);
			close();
			return;
		}
		db = server.open(namespace);
		if (db == null) {
			reply(r, 417, text("Namespace " + namespace + " does not exist"));
			close();
			return;
		}
		db.setAutoCommit(autoCommit);
		DatabaseMetaData md = db.getMetaData();
		int levels = 0;
		for (int l = 1; l <= 8; l <<= 1) {
			if (md.supportsTransactionIsolationLevel(l)) levels |= l;
		}
		if ((levels & isolation) != 0 && Integer.bitCount(isolation) == 1) db.setTransactionIsolation(isolation);
		ListWriter w = new ListWriter();
		job = server.nextJob();
		w.set("Stand-in server on H2 Version " + md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion()
				+ StandInSharedMemory.offer(this, host, job));
		w.set(1); // delimited identifiers
		w.set(0);
		w.set(levels);
		w.set(job);
		w.set(0); // sqlEmptyString
		w.set(0); // FeatureOption: neither fast select nor fast insert
		reply(r, 0, w);
	}

	/** The user and password scramble of the client (IRISConnection.encodew); null for an empty text. */
	static String scramble(String s) {
		if (s == null || s.isEmpty()) return null;
		int n = s.length();
		char[] o = new char[n];
		for (int i = 0; i < n; i++) {
			int j = n - 1 - i, c = s.charAt(i), t = ((c ^ 0xA7) & 0xFF) + j & 0xFF;
			o[j] = (char) (c & 0xFF00 | (t << 5 | t >> 3) & 0xFF);
		}
		return new String(o);
	}

	private void prefetchSize(Request r) throws Exception {
		prefetch = r.in.getInt();
		reply(r, 0, null);
	}

	// ---- statements

	Cursor cursor(int id) throws SQLException {
		Cursor c = cursors.get(id);
		if (c == null) throw new SQLException("Cursor " + id + " does not exist", null, 404);
		return c;
	}

	/** Reads the SQL text and the paramInfo, and puts a new H2 statement in the request's cursor. */
	Cursor newCursor(Request r) throws SQLException {
		ListReader b = r.in;
		Object o = b.getObject(); // a chunk count, or the one empty string of an empty text
		StringBuilder sql = new StringBuilder();
		if (o instanceof Number) {
			for (int k = ((Number) o).intValue(); k > 0; k--) sql.append(b.getString());
		}
		for (int k = b.getInt(); k > 0; k--) b.next(); // paramInfo: the replaced literals' positions
		Cursor old = cursors.remove(r.id);
		if (old != null) old.close();
		Cursor c = new Cursor();
		String text = StandInSharding.create(this, sql.toString());
		c.sql = h2Sql(text);
		prepare(c, "-1");
		c.shardedInsert = StandInSharding.shardedInsert(this, text);
		ParameterMetaData pm = c.ps.getParameterMetaData();
		c.paramTypes = new int[pm.getParameterCount()];
		for (int i = 0; i < c.paramTypes.length; i++) c.paramTypes[i] = pm.getParameterType(i + 1);
		cursors.put(r.id, c);
		return c;
	}

	/** Prepares the cursor's text to return the key columns asked for: -1 for every generated one, else one column's number or name. */
	void prepare(Cursor c, String keys) throws SQLException {
		if (c.ps != null) c.ps.close();
		c.keys = keys;
		c.ps = keys.equals("-1") ? db.prepareStatement(c.sql, java.sql.Statement.RETURN_GENERATED_KEYS)
				: keys.matches("\\d+") ? db.prepareStatement(c.sql, new int[] {Integer.parseInt(keys)})
				: db.prepareStatement(c.sql, new String[] {keys});
	}

	/** The row id is %ID on the wire and _ROWID_ in H2; everything else goes as written. */
	static String h2Sql(String sql) {
		StringBuilder b = new StringBuilder(sql.length());
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (quote != 0) {
				if (ch == quote) quote = 0;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '%' && sql.regionMatches(true, i + 1, "ID", 0, 2)
					&& (i + 3 == sql.length() || !Character.isLetterOrDigit(sql.charAt(i + 3)))) {
				b.append("_ROWID_");
				i += 2;
				continue;
			}
			b.append(ch);
		}
		return b.toString();
	}

	/** The items of a list text (call arguments, VALUES), split at its top-level commas outside quotes, each trimmed. */
	static List<String> items(String list) {
		List<String> out = new ArrayList<>();
		int depth = 0, from = 0;
		char quote = 0;
		for (int i = 0; i < list.length(); i++) {
			char ch = list.charAt(i);
			if (quote != 0) {
				if (ch == quote) quote = 0;
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (ch == ',' && depth == 0) {
				out.add(list.substring(from, i).trim());
				from = i + 1;
			}
		}
		out.add(list.substring(from).trim());
		return out;
	}

	/** PARAMS: int sets, int count, then the values set by set. Null and undefined both read as null. */
	static Object[][] params(ListReader b) throws SQLException {
		int sets = b.getInt(), n = b.getInt();
		Object[][] v = new Object[sets][n];
		for (int j = 0; j < sets; j++) {
			for (int i = 0; i < n; i++) v[j][i] = b.getObject();
		}
		return v;
	}

	static void bind(Cursor c, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			int t = i < c.paramTypes.length ? c.paramTypes[i] : Types.VARCHAR;
			v = StandInStreams.param(c.ps.getConnection(), v); // a stored stream's handle
			if (v instanceof String && (t == Types.BINARY || t == Types.VARBINARY || t == Types.BLOB)) {
				v = ((String) v).getBytes(StandardCharsets.ISO_8859_1); // 8-bit data arrives as a type 1 item
			}
			c.ps.setObject(i + 1, v);
		}
	}

	/** Binds the first set, takes the query timeout and maxRows that follow, and runs the query. */
	void runQuery(Cursor c, ListReader b) throws SQLException {
		Object[][] sets = params(b);
		c.closeRows();
		c.ps.setQueryTimeout(b.getInt());
		c.ps.setMaxRows(b.getInt());
		bind(c, sets.length > 0 ? sets[0] : new Object[0]);
		if (c.ps.execute()) open(c, c.ps.getResultSet());
	}

	/** Makes rs the cursor's open result, with its column types. */
	static void open(Cursor c, ResultSet rs) throws SQLException {
		c.closeRows();
		c.rs = rs;
		ResultSetMetaData md = rs.getMetaData();
		c.h2Types = new int[md.getColumnCount()];
		for (int i = 0; i < c.h2Types.length; i++) c.h2Types[i] = md.getColumnType(i + 1);
	}

	private void directQuery(Request r) throws Exception {
		Cursor c = newCursor(r);
		try {
			runQuery(c, r.in);
		} catch (SQLException e) {
			cursors.remove(r.id);
			c.ps.close();
			throw e;
		}
		ListWriter w = new ListWriter();
		columnInfo(w, c.rs != null ? c.rs.getMetaData() : null);
		paramInfo(w, c);
		reply(r, 0, w);
		rows(r, c);
	}

	private void preparedQuery(Request r) throws Exception {
		Cursor c = cursor(r.id);
		runQuery(c, r.in);
		rows(r, c);
	}

	private void prepare(Request r) throws Exception {
		Cursor c = newCursor(r);
		ListWriter w = new ListWriter();
		ResultSetMetaData md = c.ps.getMetaData(); // null for a statement that is not a query
		if (md != null) columnInfo(w, md);
		paramInfo(w, c);
		reply(r, 0, w);
	}

	private void directUpdate(Request r) throws Exception {
		Cursor c = newCursor(r);
		ListWriter w = new ListWriter();
		paramInfo(w, c);
		update(r, c, w);
	}

	private void preparedUpdate(Request r) throws Exception {
		update(r, cursor(r.id), new ListWriter());
	}

	/**
	 * Reads agk, the execute direction and PARAMS, runs every set and replies with one count per set
	 * after what w holds. A failed set counts -3 and the others still run; the reply then carries
	 * the first failure's code, and OE gives its text.
	 */
	void update(Request r, Cursor c, ListWriter w) throws Exception {
		String keys = r.in.getString(); // the key column asked for (agk), or null
		if (keys != null && !keys.equals(c.keys)) prepare(c, keys);
		c.generated = null;
		r.in.getInt(); // execute direction
		SQLException failed = null;
		for (Object[] set : params(r.in)) {
			try {
				bind(c, set);
				boolean query = c.ps.execute();
				if (query) c.ps.getResultSet().close();
				w.set(query ? 0 : Math.max(c.ps.getUpdateCount(), 0));
			} catch (SQLException e) {
				if (failed == null) failed = e;
				w.set(-3);
			}
		}
		if (failed != null) lastError = failed.getMessage();
		reply(r, failed == null ? 0 : code(failed), w);
	}

	private void dropCursors(Request r) throws Exception {
		int n = r.in.getInt();
		if (n == 0) {
			for (Cursor c : cursors.values()) c.close();
			cursors.clear();
		}
		for (; n > 0; n--) {
			Cursor c = cursors.remove(r.in.getInt());
			if (c != null) c.close();
		}
	}

	// ---- descriptions and rows

	/** The driver's type for an H2 column or parameter type; large objects are streams. */
	static int wireType(int t) {
		switch (t) {
		case Types.BOOLEAN:
			return Types.BIT;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Types.TIMESTAMP;
		case Types.TIME_WITH_TIMEZONE:
			return Types.TIME;
		case Types.BLOB:
			return Types.LONGVARBINARY;
		case Types.CLOB: case Types.NCLOB:
			return Types.LONGVARCHAR;
		case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		case Types.NUMERIC: case Types.DECIMAL: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.BINARY: case Types.VARBINARY:
			return t;
		default:
			return Types.VARCHAR;
		}
	}

	/** COLS (IRISStatement.columnInfo); no metadata means no columns. */
	static void columnInfo(ListWriter w, ResultSetMetaData md) throws SQLException {
		int n = md == null ? 0 : md.getColumnCount();
		w.set(n);
		for (int i = 1; i <= n; i++) {
			w.set(md.getColumnName(i));
			w.set(wireType(md.getColumnType(i)));
			w.set(md.getPrecision(i));
			w.set("DECFLOAT".equals(md.getColumnTypeName(i)) ? -1 : md.getScale(i)); // -1: no fixed scale, each value keeps its own
			w.set(md.isNullable(i));
			w.set(md.getColumnLabel(i));
			w.set(md.getTableName(i));
			w.set(md.getSchemaName(i));
			w.set(md.getCatalogName(i));
			char[] flags = new char[12]; // char code 1 is true
			flags[0] = (char) (md.isAutoIncrement(i) ? 1 : 0);
			flags[1] = (char) (md.isCaseSensitive(i) ? 1 : 0);
			flags[2] = (char) (md.isCurrency(i) ? 1 : 0);
			flags[3] = (char) (md.isReadOnly(i) ? 1 : 0);
			flags[11] = (char) ("_ROWID_".equals(md.getColumnName(i)) ? 1 : 0);
			w.set(new String(flags));
		}
	}

	/** PINFO (IRISStatement.parameterInfo): count, type, precision, scale, nullable; then the cache flag. */
	static void paramInfo(ListWriter w, Cursor c) throws SQLException {
		ParameterMetaData pm = c.ps.getParameterMetaData();
		w.set(c.paramTypes.length);
		for (int i = 1; i <= c.paramTypes.length; i++) {
			w.set(wireType(c.paramTypes[i - 1]));
			w.set(pm.getPrecision(i));
			w.set(pm.getScale(i));
			w.set(pm.isNullable(i));
		}
		w.set(c.shardedInsert ? 3 : 1); // bit 0: the server keeps the cursor for reuse; bit 1: a sharded insert
	}

	/** Replies with whole rows up to the prefetch size (at least one): error 0 while rows remain, 100 with the last. */
	void rows(Request r, Cursor c) throws Exception {
		ListWriter w = new ListWriter();
		reply(r, block(w, c, prefetch) ? 0 : 100, w);
	}

	/** Appends whole rows after w's items up to limit bytes (at least one); true while rows remain. */
	static boolean block(ListWriter w, Cursor c, int limit) throws SQLException {
		ListWriter row = new ListWriter();
		int start = w.getLength();
		while (c.rs != null) {
			if (c.pending == null) {
				if (!c.rs.next()) {
					c.closeRows();
					break;
				}
				row.clearList();
				for (int i = 1; i <= c.h2Types.length; i++) value(row, c.rs, i, c.h2Types[i - 1]);
				c.pending = row.getData();
			}
			if (w.getLength() > start && w.getLength() - start + c.pending.length > limit) return true;
			w.append(c.pending);
			c.pending = null;
		}
		return false;
	}

	/** One column item (protocol.md §2): dates and times as ODBC text, large objects as stream ids, SQL NULL as the null item. */
	static void value(ListWriter w, ResultSet rs, int i, int h2Type) throws SQLException {
		if (rs.getObject(i) == null) {
			w.setNull();
			return;
		}
		switch (wireType(h2Type)) {
		case Types.BIT:
			w.set(rs.getBoolean(i) ? 1 : 0);
			break;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			w.set(rs.getLong(i));
			break;
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			w.set(rs.getDouble(i));
			break;
		case Types.NUMERIC: case Types.DECIMAL:
			BigDecimal d = rs.getBigDecimal(i);
			if (d.unscaledValue().bitLength() < 64) w.set(d);
			else w.set(d.toPlainString()); // too long for a decimal item
			break;
		case Types.BINARY: case Types.VARBINARY:
			w.set(rs.getBytes(i));
			break;
		case Types.LONGVARBINARY: case Types.LONGVARCHAR:
			w.set(StandInStreams.id(rs, i, h2Type));
			break;
		case Types.TIMESTAMP:
			w.set(h2Type == Types.TIMESTAMP ? rs.getString(i) : rs.getTimestamp(i).toString());
			break;
		case Types.TIME:
			w.set(h2Type == Types.TIME ? rs.getString(i) : rs.getTime(i).toString());
			break;
		default:
			w.set(rs.getString(i));
		}
	}
}
