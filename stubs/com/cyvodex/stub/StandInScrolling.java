package com.cyvodex.stub;

import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the stand-in for the database server, which can't be had: static (scrollable) cursors.
 * DX prepares and runs a query, EX runs a prepared one again, and FX hands out rows by position.
 * The stand-in keeps the whole result of a static cursor, read from H2 when the query runs.
 */
final class StandInScrolling {

	/** The encoded rows of each static cursor's last run. */
	private static final Map<StandInSession.Cursor, List<byte[]>> RESULTS =
			Collections.synchronizedMap(new WeakHashMap<>());

	static void register() {
		StandInSession.on("DX", StandInScrolling::direct);
		StandInSession.on("EX", StandInScrolling::execute);
		StandInSession.on("FX", StandInScrolling::fetch);
	}

	/** DX: as DQ, but the reply holds the descriptions only; the rows wait for FX. */
	private static void direct(StandInSession s, StandInSession.Request r) throws Exception {
		StandInSession.Cursor c = s.newCursor(r);
		try {
			run(s, c, r);
		} catch (Exception e) {
			s.cursors.remove(r.id);
			c.ps.close();
			throw e;
		}
		ListWriter w = new ListWriter();
		StandInSession.columnInfo(w, c.ps.getMetaData());
		StandInSession.paramInfo(w, c);
		s.reply(r, 0, w);
	}

	/** EX: runs the cursor's query again with new parameters; the reply has no body. */
	private static void execute(StandInSession s, StandInSession.Request r) throws Exception {
		run(s, s.cursor(r.id), r);
		s.reply(r, 0, null);
	}

	private static void run(StandInSession s, StandInSession.Cursor c, StandInSession.Request r) throws Exception {
		s.runQuery(c, r.in);
		List<byte[]> rows = new ArrayList<>();
		ListWriter row = new ListWriter();
		while (c.rs != null && c.rs.next()) {
			row.clearList();
			for (int i = 1; i <= c.h2Types.length; i++) StandInSession.value(row, c.rs, i, c.h2Types[i - 1]);
			rows.add(row.getData());
		}
		c.closeRows();
		RESULTS.put(c, rows);
	}

	/**
	 * FX: int offset (1-based; 0 asks for the last row), int size. Reply: int first row, int row
	 * count, the rows; error 100 when no row follows the block.
	 */
	private static void fetch(StandInSession s, StandInSession.Request r) throws Exception {
		List<byte[]> rows = RESULTS.get(s.cursor(r.id));
		if (rows == null) throw new SQLException("Cursor " + r.id + " has no static result", null, 404);
		int offset = r.in.getInt(), size = r.in.getInt();
		int first = offset == 0 ? rows.size() : offset;
		int n = offset == 0 ? Math.min(1, rows.size()) : Math.max(0, Math.min(size, rows.size() - offset + 1));
		ListWriter w = new ListWriter();
		w.set(n == 0 ? 0 : first);
		w.set(n);
		for (int i = 0; i < n; i++) w.append(rows.get(first - 1 + i));
		s.reply(r, first + n - 1 >= rows.size() ? 100 : 0, w);
	}
}
