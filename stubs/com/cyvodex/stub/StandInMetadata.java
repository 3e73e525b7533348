/*
 * Stand-in for the database server (see StandInServer), which can't be had: its answers to the
 * JDBC_* metadata requests and to the SQL dialect requests. A metadata request is answered from
 * H2's own DatabaseMetaData, called with the client's arguments; a dialect text (MSSQL or Sybase,
 * both T-SQL) is prepared and run in H2's MSSQLServer compatibility mode, as H2 has no Sybase mode.
 */
package com.cyvodex.stub;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.stub.StandInSession.Cursor;
import com.cyvodex.stub.StandInSession.Request;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.engine.Database;
import org.h2.engine.Mode;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;

final class StandInMetadata {

	/** One DatabaseMetaData call, its arguments read from the request body in order. */
	interface Call {
		ResultSet run(DatabaseMetaData md, ListReader b) throws SQLException;
	}

	interface Action {
		Object run() throws Exception;
	}

	static final int MSSQL = 1, SYBASE = 2; // the driver's dialect numbers (IRISConnection.SQL_DIALECT_*)

	static void register() {
		on("BR", (m, b) -> m.getBestRowIdentifier(b.getString(), b.getString(), b.getString(), b.getInt(), b.getInt() == 1));
		on("CA", (m, b) -> m.getCatalogs());
		on("CP", (m, b) -> m.getColumnPrivileges(b.getString(), b.getString(), b.getString(), b.getString()));
		on("CO", (m, b) -> m.getColumns(b.getString(), b.getString(), b.getString(), b.getString()));
		on("CR", (m, b) -> m.getCrossReference(b.getString(), b.getString(), b.getString(), b.getString(), b.getString(), b.getString()));
		on("EK", (m, b) -> m.getExportedKeys(b.getString(), b.getString(), b.getString()));
		on("IK", (m, b) -> m.getImportedKeys(b.getString(), b.getString(), b.getString()));
		on("II", (m, b) -> m.getIndexInfo(b.getString(), b.getString(), b.getString(), b.getInt() == 1, b.getInt() == 1));
		on("PK", (m, b) -> m.getPrimaryKeys(b.getString(), b.getString(), b.getString()));
		on("PC", (m, b) -> m.getProcedureColumns(b.getString(), b.getString(), b.getString(), b.getString()));
		on("PR", (m, b) -> m.getProcedures(b.getString(), b.getString(), b.getString()));
		on("SC", (m, b) -> m.getSchemas(b.getString(), b.getString()));
		on("TP", (m, b) -> m.getTablePrivileges(b.getString(), b.getString(), b.getString()));
		on("TA", (m, b) -> m.getTables(b.getString(), b.getString(), b.getString(), strings(b)));
		on("TT", (m, b) -> m.getTableTypes());
		on("TI", (m, b) -> m.getTypeInfo());
		on("VC", (m, b) -> m.getVersionColumns(b.getString(), b.getString(), b.getString()));
		on("UT", (m, b) -> m.getUDTs(b.getString(), b.getString(), b.getString(), ints(b)));
		on("SY", (m, b) -> m.getSuperTypes(b.getString(), b.getString(), b.getString()));
		on("SL", (m, b) -> m.getSuperTables(b.getString(), b.getString(), b.getString()));
		on("AT", (m, b) -> m.getAttributes(b.getString(), b.getString(), b.getString(), b.getString()));
		on("FC", (m, b) -> m.getFunctionColumns(b.getString(), b.getString(), b.getString(), b.getString()));
		on("FN", (m, b) -> m.getFunctions(b.getString(), b.getString(), b.getString()));
		on("CF", (m, b) -> m.getClientInfoProperties());
		on("CH", (m, b) -> m.getPseudoColumns(b.getString(), b.getString(), b.getString(), b.getString()));
		StandInSession.on("PD", StandInMetadata::prepareDialect);
		StandInSession.on("DD", StandInMetadata::directDialect);
	}

	/** A metadata request: H2's rows in a new cursor; the reply is their column info and the first block. */
	static void on(String code, Call call) {
		StandInSession.on(code, (s, r) -> {
			Cursor c = new Cursor();
			// The rows are H2's own DatabaseMetaData answers, so catalog, schema, table type and
			// data type names are H2's, not the real server's.
			StandInSession.open(c, call.run(s.db.getMetaData(), r.in));
			put(s, r.id, c);
			ListWriter w = new ListWriter();
			StandInSession.columnInfo(w, c.rs.getMetaData());
			s.reply(r, StandInSession.block(w, c, s.prefetch) ? 0 : 100, w);
		});
	}

	/** A String[] argument: its count and items; -1 for a null array. */
	static String[] strings(ListReader b) throws SQLException {
		int n = b.getInt();
		String[] a = n < 0 ? null : new String[n];
		for (int i = 0; i < n; i++) a[i] = b.getString();
		return a;
	}

	static int[] ints(ListReader b) throws SQLException {
		int n = b.getInt();
		int[] a = n < 0 ? null : new int[n];
		for (int i = 0; i < n; i++) a[i] = b.getInt();
		return a;
	}

	/** Puts c in the client's cursor id, closing what was there. */
	static void put(StandInSession s, int id, Cursor c) throws SQLException {
		Cursor old = s.cursors.put(id, c);
		if (old != null) old.close();
	}

	// ---- dialects

	/**
	 * Runs an H2 call in MSSQLServer mode. H2 keeps the mode per database and reads it when it
	 * prepares and when it runs, so it is set for the call only, under the database's lock
	 * (SET MODE would also commit the session's transaction).
	 */
	static Object inDialect(Connection db, Action a) throws Exception {
		Database d = ((SessionLocal) ((JdbcConnection) db).getSession()).getDatabase();
		synchronized (d) {
			Mode was = d.getMode();
			d.setMode(Mode.getInstance("MSSQLServer"));
			try {
				return unwrapped(a);
			} finally {
				d.setMode(was);
			}
		}
	}

	/** The action's result; a reflected call's own exception rather than its wrapper. */
	static Object unwrapped(Action a) throws Exception {
		try {
			return a.run();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
			throw (Error) e.getCause();
		}
	}

	/**
	 * An ordinary cursor for a dialect text: its H2 statement is prepared in the dialect's mode, and
	 * every execute of it runs in that mode too, whoever calls it.
	 */
	static Cursor dialectCursor(StandInSession s, Request r, int dialect, String sql) throws Exception {
		if (dialect != MSSQL && dialect != SYBASE) throw new SQLException("Unknown SQL dialect " + dialect, null, 400);
		PreparedStatement ps = (PreparedStatement) inDialect(s.db, () -> s.db.prepareStatement(sql));
		Cursor c = new Cursor();
		c.ps = (PreparedStatement) Proxy.newProxyInstance(StandInMetadata.class.getClassLoader(),
				new Class<?>[] {PreparedStatement.class}, (p, m, a) -> m.getName().startsWith("execute")
						? inDialect(s.db, () -> m.invoke(ps, a)) : unwrapped(() -> m.invoke(ps, a)));
		ParameterMetaData pm = ps.getParameterMetaData();
		c.paramTypes = new int[pm.getParameterCount()];
		for (int i = 0; i < c.paramTypes.length; i++) c.paramTypes[i] = pm.getParameterType(i + 1);
		put(s, r.id, c);
		return c;
	}

	/** The parameters' count and PDATA: type, precision, scale, nullable (IRISStatement.readParameterData). */
	static void parameters(ListWriter w, Cursor c) throws SQLException {
		ParameterMetaData pm = c.ps.getParameterMetaData();
		w.set(c.paramTypes.length);
		for (int i = 1; i <= c.paramTypes.length; i++) {
			w.set(StandInSession.wireType(c.paramTypes[i - 1]));
			w.set(pm.getPrecision(i));
			w.set(pm.getScale(i));
			w.set(pm.isNullable(i));
		}
	}

	/** PD: int dialect, str text. The cursor is left for MS to run; the reply is the parameters. */
	private static void prepareDialect(StandInSession s, Request r) throws Exception {
		int dialect = r.in.getInt();
		Cursor c = dialectCursor(s, r, dialect, r.in.getString());
		ListWriter w = new ListWriter();
		parameters(w, c);
		s.reply(r, 0, w);
	}

	/**
	 * DD: int dialect, str text, int scroll, int queryTimeout, int maxRows. The reply is the
	 * parameters, the result (-1 for rows, else the update count), the column info, then rows.
	 */
	private static void directDialect(StandInSession s, Request r) throws Exception {
		ListReader b = r.in;
		int dialect = b.getInt();
		Cursor c = dialectCursor(s, r, dialect, b.getString());
		b.getInt(); // a static cursor or not: the first rows come here either way
		boolean query;
		try {
			c.ps.setQueryTimeout(b.getInt());
			c.ps.setMaxRows(b.getInt());
			query = c.ps.execute();
		} catch (SQLException e) {
			s.cursors.remove(r.id).close();
			throw e;
		}
		ListWriter w = new ListWriter();
		parameters(w, c);
		if (query) StandInSession.open(c, c.ps.getResultSet());
		w.set(query ? -1 : Math.max(c.ps.getUpdateCount(), 0));
		StandInSession.columnInfo(w, query ? c.rs.getMetaData() : null);
		s.reply(r, StandInSession.block(w, c, s.prefetch) ? 0 : 100, w);
	}
}
