/*
 * Stand-in for the database server's sharding manager (part of the stand-in server in this folder;
 * the real server can't be had). A CREATE TABLE with a shard clause, `SHARD KEY (col, ...)` or a
 * bare `SHARD` (no key: round robin), is created without that clause here and on each data server
 * the stand-in was given at start (other stand-in instances, host:port/NAMESPACE), and its key is
 * remembered. PREPARE of an INSERT into such a table flags a sharded insert (protocol.md §4), and
 * %BigData.ShardingManager.%BrokerShardOp("SQ", query[, 1]) answers as Master.getSharder reads:
 * status 1, the shards' SQL, the key fields' parameter positions and names, then the data servers,
 * each with the start of the hash range it owns (the 2048 hash values split evenly among them).
 * With no data server given, the stand-in itself is the only one.
 * A key clause `SHARD KEY (col) COSHARD WITH owner` makes col hold ids of the table owner, whose rows
 * are kept on the data servers: the reply then names owner's map of id ranges (RANGE ids each, from
 * 0; a range's entry is the data server, from 1, that holds its ids, the first where none does) but
 * carries none of it, and %GetShardMapRanges("SQ", owner, first) gives CHUNK entries from first.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInSharding {
	private static final Pattern CREATE = Pattern.compile(
			"^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w.\"]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SHARD = Pattern.compile(
			"\\s*,?\\s*\\bSHARD\\b(?:\\s+KEY\\s*\\(([^)]*)\\))?(?:\\s+COSHARD\\s+WITH\\s+([\\w.\"]+))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern INSERT = Pattern.compile(
			"^\\s*INSERT\\s+INTO\\s+([\\w.\"]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\((.*)\\)\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int MAXHASH = 2048;
	private static final int RANGE = 100, CHUNK = 2;

	static void register() {
		StandInNative.SERVER_METHODS.put("%BigData.ShardingManager.%BrokerShardOp",
				(s, a) -> brokerShardOp(s, (String) a[1]).getData());
		StandInNative.SERVER_METHODS.put("%BigData.ShardingManager.%GetShardMapRanges",
				(s, a) -> mapRanges(s, (String) a[1], ((Number) a[2]).intValue()).getData());
	}

	/**
	 * The SQL to run for a statement text: a CREATE TABLE with a shard clause loses the clause, is
	 * created on every data server and its key is remembered; any other text is returned as it is.
	 */
	static String create(StandInSession s, String sql) throws SQLException {
		Matcher m = CREATE.matcher(sql);
		if (!m.find()) return sql;
		Matcher k = SHARD.matcher(sql);
		if (!k.find(m.end())) return sql;
		String plain = sql.substring(0, k.start()) + sql.substring(k.end());
		List<String> key = new ArrayList<>();
		if (k.group(1) != null) {
			for (String col : k.group(1).split(",")) key.add(name(col));
		}
		for (String server : s.server.dataServers) {
			try (Connection c = DriverManager.getConnection("jdbc:IRIS://" + server, s.server.user, s.server.password);
					Statement st = c.createStatement()) {
				st.executeUpdate(plain);
			}
		}
		s.server.shardKeys.put(table(s, m.group(1)), key);
		if (k.group(2) != null) s.server.coshards.put(table(s, m.group(1)), name(k.group(2)));
		return plain;
	}

	/** True for an INSERT into a sharded table: its PREPARE reply then flags a sharded insert. */
	static boolean shardedInsert(StandInSession s, String sql) throws SQLException {
		Matcher m = INSERT.matcher(sql);
		return m.find() && s.server.shardKeys.containsKey(table(s, m.group(1)));
	}

	/** %BrokerShardOp("SQ", query[, 1]): the reply list, or status 0 and the reason. */
	static ListWriter brokerShardOp(StandInSession s, String query) throws SQLException {
		ListWriter w = new ListWriter();
		Matcher m = INSERT.matcher(query);
		List<String> key = m.find() ? s.server.shardKeys.get(table(s, m.group(1))) : null;
		if (key == null) {
			w.set(0);
			w.set("Not an INSERT into a sharded table: " + query);
			return w;
		}
		List<String> columns = new ArrayList<>();
		if (m.group(2) != null) {
			for (String col : m.group(2).split(",")) columns.add(name(col));
		} else { // H2's metadata calls match names with case, its INFORMATION_SCHEMA without
			try (PreparedStatement ps = s.db.prepareStatement(
					"SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
				ps.setString(1, name(m.group(1)));
				ResultSet rs = ps.executeQuery();
				while (rs.next()) columns.add(rs.getString(1).toUpperCase());
			}
		}
		List<String> values = StandInSession.items(m.group(3));
		w.set(1);
		w.set(query);
		w.set(key.size());
		for (String col : key) {
			int i = columns.indexOf(col);
			if (i < 0 || i >= values.size() || !values.get(i).equals("?")) {
				throw new SQLException("Shard key " + col + " takes no parameter in " + query, null, 400);
			}
			int position = 0;
			for (int j = 0; j < i; j++) position += values.get(j).chars().filter(ch -> ch == '?').count();
			w.set(position);
			w.set(col);
		}
		List<String> servers = s.server.dataServers;
		if (servers.isEmpty()) {
			servers = List.of("127.0.0.1:" + s.socket.getLocalPort() + "/" + namespace(s));
		}
		w.set(servers.size());
		for (int i = 0; i < servers.size(); i++) {
			String[] a = servers.get(i).split("[:/]");
			w.set(a[0]);
			w.set(a[1]);
			w.set(a[2]);
			w.set(i * MAXHASH / servers.size());
		}
		String owner = s.server.coshards.get(table(s, m.group(1)));
		if (owner != null) {
			w.set(shardMap(s, owner).length());
			w.set(0);
			w.set(RANGE);
			w.set(owner);
			w.set("");
		}
		return w;
	}

	/** %GetShardMapRanges("SQ", owner, first): status 1, the map's size, the count given, RANGE, then up to CHUNK entries from first. */
	static ListWriter mapRanges(StandInSession s, String owner, int first) throws SQLException {
		ListWriter w = new ListWriter();
		if (!s.server.coshards.containsValue(owner)) {
			w.set(0);
			w.set("No shard map for " + owner);
			return w;
		}
		String map = shardMap(s, owner);
		String part = map.substring(Math.min(first - 1, map.length()), Math.min(first - 1 + CHUNK, map.length()));
		w.set(1);
		w.set(map.length());
		w.set(part.length());
		w.set(RANGE);
		w.set(part);
		return w;
	}

	/** The map of a table's id ranges: one character per range, the data server (from 1) holding its ids. */
	private static String shardMap(StandInSession s, String owner) throws SQLException {
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < s.server.dataServers.size(); i++) {
			try (Connection c = DriverManager.getConnection("jdbc:IRIS://" + s.server.dataServers.get(i), s.server.user, s.server.password);
					PreparedStatement ps = c.prepareStatement("SELECT DISTINCT ID / ? FROM " + owner)) {
				ps.setInt(1, RANGE);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					int r = rs.getInt(1);
					while (map.length() <= r) map.append('\1');
					map.setCharAt(r, (char) (i + 1));
				}
			}
		}
		return map.toString();
	}

	/** A table's key in the server's map: its database, then its name as name() gives it. */
	private static String table(StandInSession s, String name) throws SQLException {
		return s.db.getMetaData().getURL() + " " + name(name);
	}

	/** An identifier as the stand-in compares it, as H2 does without case: the last part of a qualified name, unquoted, upper case. */
	private static String name(String id) {
		String[] parts = id.trim().split("\\.");
		String n = parts[parts.length - 1];
		return (n.startsWith("\"") ? n.substring(1, n.length() - 1) : n).toUpperCase();
	}

	/** The namespace the session's database serves. */
	private static String namespace(StandInSession s) throws SQLException {
		String url = s.db.getMetaData().getURL();
		for (Map.Entry<String, String> e : s.server.urls.entrySet()) {
			if (e.getValue().equals(url)) return e.getKey();
		}
		throw new SQLException("No namespace for " + url, null, 400);
	}
}
