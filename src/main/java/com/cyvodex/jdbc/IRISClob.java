/*
 * Implements java.sql.Clob on a RealStream opened as a character stream. Reads go through
 * Stream.readAt or the Reader and InputStream wrappers, while searches and writes send UTF-8 bytes
 * through the Stream helpers. Positions are 1-based, reads are clamped to the current size, and
 * the writer and windowed-reader methods throw SQLFeatureNotSupportedException.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** A Clob over a server character stream, read and changed in place through the stream messages.
    Text sent to the server (search patterns, new text) is UTF-8. */

class IRISClob implements Clob {

   RealStream stream;

   IRISClob(IRISConnection conn, byte[] oid, int serverCursorNumber) throws SQLException {
      stream = Stream.open(conn, oid, serverCursorNumber, 4);
   }

   boolean isNull() {
      return stream.isNull();
   }

   public long length() throws SQLException {
      stream.checkOpen();
      return stream.size;
   }

   public String getSubString(long pos, int length) throws SQLException {
      // Clamped as for a blob but counted in chars: asking for 5 at position 8 of 10 chars gives
      // 3.
      char[] c = new char[(int)Math.max(0, Math.min(length, length() - pos + 1))];
      Stream.readAt(stream, pos, c, 4, 0, c.length);
      return new String(c);
   }

   public Reader getCharacterStream() throws SQLException {
      stream.checkOpen();
      return new IRISReader(stream, 1);
   }

   public InputStream getAsciiStream() throws SQLException {
      stream.checkOpen();
      return new IRISInputStream(stream, 0, 1);
   }

   public long position(String searchstr, long start) throws SQLException {
      // The search text is sent as UTF-8 bytes, while start is passed on unchanged.
      return stream.getPosition(searchstr.getBytes(StandardCharsets.UTF_8), start);
   }

   public long position(Clob searchstr, long start) throws SQLException {
      return position(searchstr.getSubString(1, (int)searchstr.length()), start);
   }

   public int setString(long pos, String str) throws SQLException {
      return setString(pos, str, 0, str.length());
   }

   public int setString(long pos, String str, int offset, int len) throws SQLException {
      // offset and len select chars of str; Stream.write gets the UTF-8 byte length of that part,
      // so a single "é" is sent as 2 bytes.
      byte[] b = str.substring(offset, offset + len).getBytes(StandardCharsets.UTF_8);
      return Stream.write(stream, pos, b, 0, b.length);
   }

   public void truncate(long len) throws SQLException {
      Stream.truncate(stream, len);
   }

   public void free() throws SQLException {
      Stream.free(stream);
   }

   public OutputStream setAsciiStream(long pos) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public Writer setCharacterStream(long pos) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public Reader getCharacterStream(long pos, long length) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }
}
