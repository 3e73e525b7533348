/*
 * Implements java.sql.Blob on a RealStream opened as a binary stream. Each read, search, write,
 * truncate and free goes to the Stream helpers with JDBC's 1-based positions. Reads are clamped to
 * the stream's current size, and the methods that would return a writable or windowed stream throw
 * SQLFeatureNotSupportedException.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/** A Blob over a server binary stream, read and changed in place through the stream messages. */

class IRISBlob implements Blob {

   RealStream stream;

   IRISBlob(IRISConnection conn, byte[] oid, int serverCursorNumber) throws SQLException {
      stream = Stream.open(conn, oid, serverCursorNumber, 1);
   }

   boolean isNull() {
      return stream.isNull();
   }

   public long length() throws SQLException {
      stream.checkOpen();
      return stream.size;
   }

   public byte[] getBytes(long pos, int length) throws SQLException {
      // Positions are 1-based and the count is clamped to what remains: reading 5 bytes at
      // position 8 of a 10-byte blob gives 3, and a start past the end gives an empty array.
      byte[] b = new byte[(int)Math.max(0, Math.min(length, length() - pos + 1))];
      Stream.readAt(stream, pos, b, 1, 0, b.length);
      return b;
   }

   public InputStream getBinaryStream() throws SQLException {
      stream.checkOpen();
      return new IRISInputStream(stream, 1, 1);
   }

   public long position(byte[] pattern, long start) throws SQLException {
      return stream.getPosition(pattern, start);
   }

   public long position(Blob pattern, long start) throws SQLException {
      // The whole pattern blob is fetched into memory first, with its length cast to int.
      return position(pattern.getBytes(1, (int)pattern.length()), start);
   }

   public int setBytes(long pos, byte[] bytes) throws SQLException {
      return setBytes(pos, bytes, 0, bytes.length);
   }

   public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
      return Stream.write(stream, pos, bytes, offset, len);
   }

   public void truncate(long len) throws SQLException {
      Stream.truncate(stream, len);
   }

   public void free() throws SQLException {
      Stream.free(stream);
   }

   public OutputStream setBinaryStream(long pos) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public InputStream getBinaryStream(long pos, long length) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }
}
