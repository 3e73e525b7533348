/*
 * Wraps a Stream as a java.io.InputStream. The constructors open a server stream by oid, wrap
 * bytes in a FakeStream, or take an existing Stream with a start position. Every read goes through
 * the static Stream.read, passing the fields pos and type. A nonzero pos advances with each read,
 * so reads by position pick up where they stopped, and close only closes a stream read in
 * sequence.
 */
package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/** An InputStream over a server stream read in chunks, over bytes in memory, or over a Blob or Clob read by position. */

class IRISInputStream extends InputStream {

   Stream stream;

   /** 0 ASCII, 1 binary. */
   int type;

   /** Next 1-based position when a LOB's stream is read by position; 0 for reads in sequence. */
   long pos;

   IRISInputStream(IRISConnection conn, byte[] oid, int serverCursorNumber, int streamType) throws SQLException {
      this(Stream.open(conn, oid, serverCursorNumber, streamType), streamType, 0);
   }

   /** A positive maxFieldSize limits the bytes that can be read. */
   IRISInputStream(byte[] data, int streamType, int sqlType, int maxFieldSize) {
      this(new FakeStream(data, streamType, sqlType, maxFieldSize), streamType, 0);
   }

   IRISInputStream(Stream s, int streamType, long start) {
      stream = s;
      type = streamType;
      pos = start;
   }

   boolean isNull() {
      return stream.isNull();
   }

   public int read() throws IOException {
      byte[] b = new byte[1];
      // A one-byte read uses the array form, and the byte is masked to 0..255 so that 0xFF is not
      // mistaken for the -1 end marker.
      return (read(b, 0, 1) > 0) ? b[0] & 0xFF : -1;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int n = Stream.read(stream, pos, b, type, off, len);
      // Only reads by position advance pos: pos 1 with 100 bytes read gives 101. A count of 0 or
      // less leaves pos unchanged.
      if (pos > 0 && n > 0) pos += n;
      return n;
   }

   /** Reads the rest of the stream. */
   byte[] toByte() throws IOException {
      // The buffer is sized from stream.available, with a negative count treated as 0. The loop
      // stops when the buffer is full or a read returns 0 or less, and a short result is trimmed
      // to n.
      byte[] b = new byte[Math.max(stream.available, 0)];
      int n = 0;
      for (int r; n < b.length && (r = read(b, n, b.length - n)) > 0; ) n += r;
      return (n < b.length) ? java.util.Arrays.copyOf(b, n) : b;
   }

   /** Reads the rest of the stream as a String, one character per byte. */
   String toUnicodeString() throws IOException {
      return new String(toByte(), StandardCharsets.ISO_8859_1);
   }

   /** Closes the stream it owns (CLOSE_STREAM for a server stream); a LOB's stream stays open. */
   public void close() throws IOException {
      if (pos == 0) stream.close();
   }
}
