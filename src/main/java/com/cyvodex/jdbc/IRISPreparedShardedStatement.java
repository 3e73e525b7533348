/*
 * Routes the rows of a prepared statement across shards. Each set of bound parameters is stored in
 * one shared Record, the Sharder picks a factor index from it, and the Pipe at that index either
 * inserts the row at once or buffers it for a batch. executeBatch flushes every pipe in parallel
 * on a daemon thread pool into one shared result array. close shuts down the pipes, the pool and
 * the statement.
 */
package com.cyvodex.jdbc;

import com.cyvodex.sqf.Factor;
import com.cyvodex.sqf.Master;
import com.cyvodex.sqf.Pipe;
import com.cyvodex.sqf.PipeJDBC;
import com.cyvodex.sqf.Record;
import com.cyvodex.sqf.Sharder;
import com.cyvodex.sqf.Utilities;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class IRISPreparedShardedStatement extends IRISPreparedStatement {

  //
  // implementation
  //

  int m_pending;
  /**
   * Reused for every row: setGeneric overwrites its fields in place, so it holds the parameters
   * bound most recently.
   */
  final Record m_record;
  final Sharder m_sharder;
  final ExecutorService m_threads;

  public IRISPreparedShardedStatement(
    Master m, IRISConnection c, int rst, int rsc, String sql, String agk
  ) throws SQLException {
    super(c, rst, rsc, sql, agk);
    m_record = new Record(parameters.userParametersSize());
    // Index i of the sharder's factor list matches index i of m_pipes, because the pipes are
    // opened in that order.
    m_sharder = m.getSharder(sql);
    try {
      for (Factor f : m_sharder.getFactors()) {
        m_pipes.add(pipe(f, c.moreConnectionInfo));
      }
    } catch (SQLException e) {
      // The caller gets no statement to close, so the pipes already opened and the statement close
      // here.
      for (Pipe p : m_pipes) p.close();
      super.close();
      throw e;
    }
    // Created only after all pipes are open, because the pool size is taken from the sharder's
    // factor count.
    m_threads = pool(c.moreConnectionInfo);
  }

  public synchronized int executeUpdate() throws SQLException {
    // The sharder picks the pipe from the current parameter values, so rows with different keys
    // can go to different shards.
    int i = m_sharder.getFactor(m_record);
    return m_pipes.get(i).insert(m_record);
  }

  public synchronized void addBatch() throws SQLException {
    // Tags the row with its position in the current batch, for example 0 for the first addBatch
    // after an executeBatch.
    m_record.offset = m_pending;
    int i = m_sharder.getFactor(m_record);
    m_pipes.get(i).sink(m_record);
    ++m_pending;
  }

  public synchronized int[] executeBatch() throws SQLException {
    int[] r = new int[m_pending];
    if (m_pending > 0) {
      // Reset before the flushes run, so a failed flush still starts the next batch at offset 0.
      m_pending = 0;
      //
      // schedule and collect flushes
      //
      List<Future<?>> fs = new ArrayList<>(m_pipes.size());
      for (final Pipe p : m_pipes) {
        fs.add(m_threads.submit(new Callable<Void>() {
          public Void call() throws SQLException {
            // All pipes write into the same array r, which is sized by the number of rows added.
            p.flush(r);
            return null;
          }
        }));
      }
      //
      // wait for all flushes
      //
      Exception e = null;
      for (Future<?> f : fs) {
        try {
          f.get(); // ignore result
        } catch (Exception x) {
          // Only the last failure is kept; every future is still awaited before the method throws.
          e = x;
        }
      }
      //
      // rethrow last flush error, if any
      //
      if (e != null) throw new BatchUpdateException(r, e.getCause());
    }
    return r;
  }

  public void close() throws SQLException {
    // A pipe that fails to close stops neither the other pipes, the pool nor the statement; the
    // last such error is thrown at the end.
    SQLException e = null;
    for (Pipe p : m_pipes) {
      try {
        p.close();
      } catch (SQLException x) {
        e = x;
      }
    }
    // shutdown stops the pool from taking new tasks but lets flushes already submitted run to the
    // end.
    m_threads.shutdown();
    super.close();
    if (e != null) throw e;
  }

  //
  // internals
  //

  synchronized void setGeneric(int ordinal, Object value) {
    // JDBC parameter ordinals start at 1, so ordinal 1 fills fields[0].
    m_record.fields[ordinal - 1] = value;
  }

  Pipe pipe(Factor factor, Properties info) throws SQLException {
    return new PipeJDBC(factor.address, factor.query, info);
  }

  ExecutorService pool(Properties info) {
    int poolSize = m_sharder.getFactors().size();
    // By default there is one thread per factor.
    String setting = info.getProperty("LoaderPoolSize", "" + poolSize);
    try {
      // The parsed setting is passed to Utilities.clamp together with 1 and the factor count.
      poolSize = Utilities.clamp(1, Integer.parseInt(setting), poolSize);
      Utilities.log("loader thread pool size = %d", poolSize);
    } catch (NumberFormatException e) {
      // poolSize still holds the factor count here, because the assignment above only happens
      // after a successful parse.
      Utilities.log("bad value '%s' for connection property 'LoaderPoolSize'; defaulting to %d", setting, poolSize);
    }
    ThreadFactory f = new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        // Daemon threads do not keep the JVM alive once the rest of the program has ended.
        t.setDaemon(true);
        return t;
      }
    };
    return Executors.newFixedThreadPool(poolSize, f);
  }

  /**
   * Field initializers run before the constructor body, so this list already exists when the
   * constructor fills it.
   */
  final List<Pipe> m_pipes = new ArrayList<>(256);

}
