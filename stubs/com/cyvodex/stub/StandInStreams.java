/*
 * Stand-in for the database server's streams (the server itself cannot be had; see StandInServer).
 * H2's large objects go to the client in rows as stream ids, each naming the value H2 returned. The
 * client opens a stream id (OS) and gets a handle to a copy of the value, which it reads (JS in
 * sequence, GB by position), searches (GP), sizes (SS), changes (SZ, SX) and closes (SR, CS). New
 * streams come in chunks (SB binary, SM character); the last chunk's handle, sent as a statement
 * parameter, stands for the data. Binary streams count bytes, character streams UTF-16 units; the
 * stand-in sends character data as UTF-16LE (protocol.md §2) and reads it as the client's UTF-8.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class StandInStreams {

	/** An open stream: byte[] for binary data, String for character data. */
	static final class Lob {
		Object data;
		int cursor; // the cursor it was opened or stored under
		int read; // units JS has read
	}

	/** The streams of each client connection, by its H2 connection. */
	private static final Map<Connection, StandInStreams> ALL = Collections.synchronizedMap(new WeakHashMap<>());

	final Map<String, Object> values = new HashMap<>(); // stream id -> the value H2 returned
	final Map<String, Lob> open = new HashMap<>(); // handle -> stream
	int last;

	static void register() {
		StandInSession.on("OS", StandInStreams::openStream);
		StandInSession.on("SS", (s, r) -> s.reply(r, 0, size(lob(s, r.in))));
		StandInSession.on("JS", StandInStreams::read);
		StandInSession.on("GB", StandInStreams::getBytes);
		StandInSession.on("GP", StandInStreams::position);
		StandInSession.on("SZ", StandInStreams::setBytes);
		StandInSession.on("SX", StandInStreams::truncate);
		StandInSession.on("SR", (s, r) -> s.reply(r, 0, null)); // the stand-in takes no read locks
		StandInSession.on("CS", StandInStreams::close);
		StandInSession.on("SB", StandInStreams::store);
		StandInSession.on("SM", StandInStreams::store);
	}

	static StandInStreams of(Connection db) {
		return ALL.computeIfAbsent(db, k -> new StandInStreams());
	}

	/** The stream id sent for a large object column of the current row; null values are sent as null before. */
	static String id(ResultSet rs, int i, int h2Type) throws SQLException {
		StandInStreams st = of(rs.getStatement().getConnection());
		String id = "lob" + ++st.last;
		st.values.put(id, h2Type == Types.BLOB ? rs.getBytes(i) : rs.getString(i));
		return id;
	}

	/** A parameter value that is the handle of a stored stream stands for that stream's data. */
	static Object param(Connection db, Object v) {
		Lob l = v instanceof String ? of(db).open.get(v) : null;
		return l == null ? v : l.data;
	}

	private String add(Lob l) {
		String h = "\0h" + ++last;
		open.put(h, l);
		return h;
	}

	private static Lob lob(StandInSession s, ListReader b) throws SQLException {
		Lob l = of(s.db).open.get(new String(b.getByteArray(), StandardCharsets.ISO_8859_1));
		if (l == null) throw new SQLException("Null stream", null, 403);
		return l;
	}

	private static int length(Object data) {
		return data instanceof byte[] ? ((byte[]) data).length : ((String) data).length();
	}

	private static ListWriter size(Lob l) throws SQLException {
		ListWriter w = new ListWriter();
		w.set(length(l.data));
		return w;
	}

	/** Units from..to of the data as they travel: bytes, or UTF-16LE; the range is cut to the data. */
	private static ListWriter units(Object data, long from, long to) throws SQLException {
		int n = length(data), f = (int) Math.min(Math.max(from, 0), n), t = (int) Math.min(Math.max(to, f), n);
		ListWriter w = new ListWriter();
		w.append(data instanceof byte[] ? Arrays.copyOfRange((byte[]) data, f, t)
				: ((String) data).substring(f, t).getBytes(StandardCharsets.UTF_16LE));
		return w;
	}

	// OS: str stream id -> bytes handle, int size; 403 for an unknown id
	private static void openStream(StandInSession s, StandInSession.Request r) throws Exception {
		StandInStreams st = of(s.db);
		Object v = st.values.get(r.in.getString());
		if (v == null) throw new SQLException("Null stream", null, 403);
		Lob l = new Lob();
		l.data = v;
		l.cursor = r.id;
		ListWriter w = new ListWriter();
		w.set(st.add(l).getBytes(StandardCharsets.ISO_8859_1));
		w.set(length(v));
		s.reply(r, 0, w);
	}

	// JS: bytes handle, int len -> the next len units, raw
	private static void read(StandInSession s, StandInSession.Request r) throws Exception {
		Lob l = lob(s, r.in);
		int from = l.read;
		l.read = Math.min(from + r.in.getInt(), length(l.data));
		s.reply(r, 0, units(l.data, from, l.read));
	}

	// GB: bytes handle, long pos (from 1), int len -> those units, raw
	private static void getBytes(StandInSession s, StandInSession.Request r) throws Exception {
		Lob l = lob(s, r.in);
		long from = r.in.getLong() - 1;
		s.reply(r, 0, units(l.data, from, from + r.in.getInt()));
	}

	// GP: bytes handle, long start (from 1), bytes pattern (UTF-8 for character data) -> long position, -1 when absent
	private static void position(StandInSession s, StandInSession.Request r) throws Exception {
		Lob l = lob(s, r.in);
		int start = (int) r.in.getLong() - 1;
		byte[] p = r.in.getByteArray();
		String in = l.data instanceof String ? (String) l.data : new String((byte[]) l.data, StandardCharsets.ISO_8859_1);
		int at = in.indexOf(new String(p, l.data instanceof String ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1), start);
		ListWriter w = new ListWriter();
		w.set((long) (at < 0 ? -1 : at + 1));
		s.reply(r, 0, w);
	}

	// SZ: bytes handle, long pos (from 0), int len, then len raw bytes (UTF-8 for character data) -> int units written
	private static void setBytes(StandInSession s, StandInSession.Request r) throws Exception {
		Lob l = lob(s, r.in);
		int pos = (int) r.in.getLong();
		byte[] b = r.in.getRawBytes(r.in.getInt());
		int n;
		if (l.data instanceof byte[]) {
			byte[] d = Arrays.copyOf((byte[]) l.data, Math.max(length(l.data), pos + b.length));
			System.arraycopy(b, 0, d, pos, n = b.length);
			l.data = d;
		} else {
			String t = new String(b, StandardCharsets.UTF_8);
			StringBuilder d = new StringBuilder((String) l.data);
			d.setLength(Math.max(d.length(), pos));
			d.replace(pos, Math.min(d.length(), pos + t.length()), t);
			l.data = d.toString();
			n = t.length();
		}
		ListWriter w = new ListWriter();
		w.set(n);
		s.reply(r, 0, w);
	}

	// SX: bytes handle, long len -> no body; the stream keeps its first len units
	private static void truncate(StandInSession s, StandInSession.Request r) throws Exception {
		Lob l = lob(s, r.in);
		long n = r.in.getLong();
		if (n > length(l.data)) throw new SQLException("Length " + n + " is past the end of the stream", null, 400);
		l.data = l.data instanceof byte[] ? Arrays.copyOf((byte[]) l.data, (int) n) : ((String) l.data).substring(0, (int) n);
		s.reply(r, 0, null);
	}

	// CS: bytes handle, or int 0 for every stream of the cursor; no reply
	private static void close(StandInSession s, StandInSession.Request r) throws Exception {
		Object h = r.in.getObject();
		StandInStreams st = of(s.db);
		if (h instanceof String) st.open.remove(h);
		else st.open.values().removeIf(l -> l.cursor == r.id);
	}

	/**
	 * SB / SM: int 0 for a new stream or the handle of the one to add to, a raw LE int count (bytes
	 * for SB, characters for SM), then the data: bytes, or each character's UTF-8 on its own (1 to
	 * 3 bytes). Replies with the handle.
	 */
	private static void store(StandInSession s, StandInSession.Request r) throws Exception {
		StandInStreams st = of(s.db);
		ListReader b = r.in;
		Object h = b.getObject();
		boolean binary = r.type == StandInSession.type("SB");
		Lob l;
		if (h instanceof String) {
			l = st.open.get(h);
			if (l == null) throw new SQLException("Null stream", null, 403);
		} else {
			l = new Lob();
			l.data = binary ? new byte[0] : "";
			l.cursor = r.id;
			h = st.add(l);
		}
		byte[] c = b.getRawBytes(4);
		int n = (c[0] & 0xFF) | (c[1] & 0xFF) << 8 | (c[2] & 0xFF) << 16 | (c[3] & 0xFF) << 24;
		if (binary) {
			byte[] d = (byte[]) l.data, more = b.getRawBytes(n);
			d = Arrays.copyOf(d, d.length + n);
			System.arraycopy(more, 0, d, d.length - n, n);
			l.data = d;
		} else {
			StringBuilder t = new StringBuilder((String) l.data);
			for (int k = 0; k < n; k++) {
				int ch = b.getRawBytes(1)[0] & 0xFF, more = ch < 0x80 ? 0 : ch < 0xE0 ? 1 : 2;
				ch &= more == 0 ? 0x7F : more == 1 ? 0x1F : 0x0F;
				for (; more > 0; more--) ch = ch << 6 | b.getRawBytes(1)[0] & 0x3F;
				t.append((char) ch);
			}
			l.data = t.toString();
		}
		ListWriter w = new ListWriter();
		w.set(((String) h).getBytes(StandardCharsets.ISO_8859_1));
		s.reply(r, 0, w);
	}
}
