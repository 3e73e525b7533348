package com.cyvodex.sqf;

import com.cyvodex.jdbc.IRISConnection;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Copies records and calls a parameterized INSERT statement on an IRISConnection using JDBC.
 */
public final class PipeJDBC implements Pipe {
	public PipeJDBC(Address shard, String query, Properties props) throws SQLException {
		// The caller's properties act as defaults behind a new set, so the added "PipeJDBC" entry
		// does not alter them.
		props = new Properties(props);
		props.put("PipeJDBC", "true");
		String logFile = props.getProperty("log");
		if (logFile != null) 	// Per-shard log file name.
			logFile = String.format("%s.%d.%s.%s", shard.host, shard.port, shard.namespace, logFile);
		try {
			m_conn = new IRISConnection(shard, props, logFile);
		}
		catch (SQLException e) {
			// The original exception is kept as the cause of one naming the shard.
			throw new SQLException("[CyvoDex IRIS JDBC] Failed to connect to instance " + shard, e);
		}
		try {
			m_prep = m_conn.prepareStatement(query);
		} catch (SQLException e) {
			m_conn.close();
			throw e;
		}
	}

	@Override
	public int insert(Record record) throws SQLException {
		assert ! m_prep.isClosed();
		int ordinal = 1;
		for (Object f : record.fields) {
			m_prep.setObject(ordinal++, f);
		}
		return m_prep.executeUpdate();
	}

	@Override
	public void sink(Record record) throws SQLException {
		assert ! m_prep.isClosed();
		assert record.offset >= 0;
		// Offsets are recorded in batch order, once the record is in the batch, so merge can put
		// each update count back at the record's position in the whole input.
		int ordinal = 1;
		for (Object f : record.fields) {
			m_prep.setObject(ordinal++, f);
		}
		m_prep.addBatch();
		m_index.add(record.offset);
	}

	@Override
	public void flush(int[] results) throws SQLException {
		assert results.length >= m_index.size();
		assert ! m_prep.isClosed();
		try {
			merge(results, m_prep.executeBatch());
		} catch (BatchUpdateException e) {
			// A partial count array from the driver is still merged before rethrowing; the index
			// is cleared in any case so the next batch starts empty.
			merge(results, e.getUpdateCounts());
			throw e; // An (incomplete) result array has been initialized but an exception should be thrown
		} finally {
			m_index.clear();
		}
	}

	private void merge(int[] global, int[] local) {
		// A driver may stop at the first failing record and give fewer counts, or none; the
		// records without a count are marked failed.
		int n = local == null ? 0 : local.length;
		assert n <= m_index.size();
		int j = 0;
		for (int i : m_index) {
			global[i] = j < n ? local[j++] : Statement.EXECUTE_FAILED;
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			m_prep.close();
		} finally {
			m_conn.close();
		}
	}

	final Connection m_conn;
	final PreparedStatement m_prep;
	final List<Integer> m_index = new ArrayList<Integer>(1024);
}
