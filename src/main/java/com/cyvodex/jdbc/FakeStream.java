/*
 * A Stream whose content already sits in memory as a byte array or a String, read forward through
 * fetchStream by counting the units that remain. Its static sendStream works the other way and
 * drains a caller's InputStream or Reader into such an in-memory value.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/** A stream over a value held in memory; also reads stream parameters that are sent as inline values. */

class FakeStream extends Stream {

   /** byte[] for ASCII and binary streams, String for character streams; null for a null value. */
   Object data;

   /** A positive maxSize limits the units that can be read. */
   FakeStream(Object d, int streamType, int sqlType, int maxSize) {
      super(streamType, sqlType, -1);
      data = d;
      // The size counts chars when streamType is 4 and bytes otherwise; for a null value size
      // stays as the superclass constructor set it.
      if (d != null) size = (streamType == 4) ? ((String)d).length() : ((byte[])d).length;
      // With maxSize 40 over 100 bytes, size and available become 40, and reads end after the
      // first 40 bytes.
      if (maxSize > 0 && size > maxSize) size = maxSize;
      available = size;
   }

   int fetchStream(Object b, int streamType, int off, int len) throws SQLException {
      checkOpen();
      if (available <= 0) return -1;
      if (len > available) len = available;
      // The read position follows from what remains: with size 10 and 6 available, reading starts
      // at index 4.
      int pos = size - available;
      if (this.streamType == 4)
         ((String)data).getChars(pos, pos + len, (char[])b, off);
      else
         System.arraycopy(data, pos, b, off, len);
      available -= len;
      return len;
   }

   boolean isNull() {
      return data == null;
   }

   void close() {
      closed = true;
   }

   /** Reads a stream parameter into an inline value: byte[] for a binary stream (1), String for an ASCII
       stream (0) or a Reader (4). A negative length reads to the end. */
   static Object sendStream(Object s, int length, int streamType) throws java.io.IOException {
      if (streamType != 4) {
         byte[] b = (length < 0) ? ((InputStream)s).readAllBytes() : ((InputStream)s).readNBytes(length);
         return (streamType == 1) ? b : new String(b, StandardCharsets.ISO_8859_1);
      }
      StringBuilder sb = new StringBuilder();
      char[] c = new char[8192];
      // Each read asks for no more than the buffer size or the chars still wanted, so a length of
      // 10000 reads 8192 and then at most 1808. A negative length reads until the Reader returns
      // -1.
      for (int n; (length < 0 || sb.length() < length)
            && (n = ((Reader)s).read(c, 0, (length < 0) ? c.length : Math.min(c.length, length - sb.length()))) >= 0; )
         sb.append(c, 0, n);
      return sb.toString();
   }
}
