/*
 * The character counterpart of IRISInputStream: wraps a Stream as a java.io.Reader, opened from a
 * server oid, from a String through a FakeStream, or from a given Stream at a start position.
 * Reads call Stream.read with the fixed code 4. pos advances only for reads by position, and close
 * leaves a Clob's stream open.
 */
package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/** A Reader over a server character stream read in chunks, over a String, or over a Clob read by position. */

class IRISReader extends Reader {

   Stream stream;

   /** Next 1-based position when a Clob's stream is read by position; 0 for reads in sequence. */
   long pos;

   IRISReader(IRISConnection conn, byte[] oid, int serverCursorNumber) throws SQLException {
      this(Stream.open(conn, oid, serverCursorNumber, 4), 0);
   }

   IRISReader(String s) {
      this(new FakeStream(s, 4, java.sql.Types.VARCHAR, 0), 0);
   }

   IRISReader(Stream s, long start) {
      stream = s;
      pos = start;
   }

   boolean isNull() {
      return stream.isNull();
   }

   public int read(char[] c, int off, int len) throws IOException {
      int n = Stream.read(stream, pos, c, 4, off, len);
      if (pos > 0 && n > 0) pos += n;
      return n;
   }

   /** Reads the rest of the stream. */
   String toUnicodeString() throws IOException {
      char[] c = new char[Math.max(stream.available, 0)];
      int n = 0;
      for (int r; n < c.length && (r = read(c, n, c.length - n)) > 0; ) n += r;
      // The buffer is sized from stream.available, with a negative count treated as 0, and only
      // the n characters actually read are kept.
      return new String(c, 0, n);
   }

   /** Closes the stream it owns (CLOSE_STREAM for a server stream); a Clob's stream stays open. */
   public void close() throws IOException {
      if (pos == 0) stream.close();
   }
}
