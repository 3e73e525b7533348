/*
 * Stand-in for the database server (which can't be had): its session-level messages, those the
 * driver's IRISConnection sends besides SQL. Every answer is computed from the session's H2
 * connection or from the stand-in's own state: the namespaces it serves, its sessions and jobs,
 * its two-factor switch. Layouts follow IRISConnection and shared protocol.md.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.stub.StandInSession.Cursor;
import com.cyvodex.stub.StandInSession.Request;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.TreeSet;

final class StandInConnections {

	private StandInConnections() {
	}

	static void register() {
		StandInSession.on("PG", (s, r) -> s.reply(r, 0, null));
		StandInSession.on("P2", StandInConnections::ping);
		StandInSession.on("GS", (s, r) -> s.reply(r, 0, s.text(s.db.getSchema())));
		StandInSession.on("CG", StandInConnections::clientInfo);
		StandInSession.on("CI", StandInConnections::namespaces);
		StandInSession.on("2E", (s, r) -> { ListWriter w = new ListWriter(); w.set(s.server.twoFactor); s.reply(r, 0, w); });
		StandInSession.on("2F", StandInConnections::twoFactorToken);
		StandInSession.on("SN", (s, r) -> { s.streamPrefetch = r.in.getInt(); s.reply(r, 0, null); });
		StandInSession.on("IL", StandInConnections::isolation);
		StandInSession.on("RC", (s, r) -> s.db.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED));
		StandInSession.on("RU", (s, r) -> s.db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED));
		StandInSession.on("IT", (s, r) -> s.reply(r, uncommitted(s) ? 1 : 0, null));
		StandInSession.on("RN", StandInConnections::reset);
		StandInSession.on("EI", StandInConnections::interrupt);
		// CI is the only request on a fresh socket; its error is asked for with OE, then DC ends it
		for (String c : new String[] {"CI", "OE", "DC"}) {
			StandInSession.UNCONNECTED.add(StandInSession.type(c));
		}
	}

	/** P2: flavor, reserved, itemType, then items; flavor 3 is answered with what came (a count, and the items of type 0). */
	private static void ping(StandInSession s, Request r) throws Exception {
		ListReader b = r.in;
		int flavor = b.getInt();
		b.getInt(); // reserved
		int itemType = b.getInt();
		ListWriter w = new ListWriter();
		if (itemType == 0) {
			int n = b.getInt();
			w.set(n);
			for (int k = 0; k < n; k++) w.set(b.getString());
		} else {
			b.getInt(); // item size
			w.set(b.getString().length());
		}
		s.reply(r, 0, flavor == 3 ? w : null);
	}

	/** CG: a count, then (code, value) pairs, kept by code; a count above the pairs sent is refused. */
	private static void clientInfo(StandInSession s, Request r) throws Exception {
		ListReader b = r.in;
		for (int n = b.getInt(); n > 0; n--) {
			if (b.isEnd()) throw new SQLException("Client info count " + n + " more than its pairs", null, 400);
			int code = b.getInt();
			s.clientInfo.put(code, b.getString());
		}
		s.reply(r, 0, null);
	}

	/** CI: user and password in plain text; the namespaces this server serves. */
	private static void namespaces(StandInSession s, Request r) throws Exception {
		String user = r.in.getString(), password = r.in.getString();
		// Only the one user and password held in s.server are accepted; a real server checks the
		// credentials against its own user accounts.
		if (!Objects.equals(user, s.server.user) || !Objects.equals(password, s.server.password)) {
			throw new SQLException("Invalid Username/Password", null, 402);
		}
		ListWriter w = new ListWriter();
		w.set(s.server.urls.size());
		for (String ns : new TreeSet<>(s.server.urls.keySet())) w.set(ns);
		s.reply(r, 0, w);
	}

	private static void twoFactorToken(StandInSession s, Request r) throws Exception {
		r.in.getString(); // the token
		// Any token passes once the switch is on: its value is read and dropped, whereas a real
		// server accepts only a valid token.
		if (!s.server.twoFactor) {
			throw new SQLException("Two-factor authentication is not enabled", null, 400);
		}
		s.reply(r, 0, null);
	}

	/** IL: a level to set, or 0 to ask; the answer is H2's level afterwards. */
	private static void isolation(StandInSession s, Request r) throws Exception {
		int level = r.in.getInt();
		if (level != 0) s.db.setTransactionIsolation(level);
		ListWriter w = new ListWriter();
		w.set(s.db.getTransactionIsolation());
		s.reply(r, 0, w);
	}

	/** Whether the session's H2 connection holds changes not yet committed. */
	private static boolean uncommitted(StandInSession s) throws SQLException {
		try (Statement st = s.db.createStatement();
				ResultSet rs = st.executeQuery("SELECT CONTAINS_UNCOMMITTED FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()")) {
			return rs.next() && rs.getBoolean(1);
		}
	}

	/** RN: the session as a new one for its next user: rolled back, autocommit on, read uncommitted, no cursors. */
	private static void reset(StandInSession s, Request r) throws Exception {
		s.db.rollback();
		s.db.setAutoCommit(true);
		s.db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		for (Cursor c : s.cursors.values()) c.close();
		s.cursors.clear();
	}

	/** EI (on a connection of its own): job and cursor; cancels that job's running H2 statement. */
	private static void interrupt(StandInSession s, Request r) throws Exception {
		String job = Integer.toString(r.in.getInt());
		int cursor = r.in.getInt();
		for (StandInSession t : s.server.sessions) {
			if (!job.equals(t.job)) continue;
			Cursor c = t.cursors.get(cursor);
			if (c != null) {
				c.ps.cancel();
				if (c.ps.unwrap(org.h2.jdbc.JdbcStatement.class).isCancelled()) {
					s.reply(r, 0, null);
					return;
				}
			}
			throw new SQLException("Job " + job + " runs no statement on cursor " + cursor, null, 400);
		}
		throw new SQLException("No job " + job, null, 400);
	}
}
