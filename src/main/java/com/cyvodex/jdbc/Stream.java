/*
 * Holds the unit counters and raw reply bytes that the chunked readers share, and gives the LOB
 * and stream wrappers static entry points. Sequential reads go to fetchStream, while positional
 * reads, writes and truncation act on a server stream at a 1-based position. Writes and truncation
 * reread the size afterwards so that readAt clamps against the new length, and free releases the
 * read lock before closing.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/** State shared by the streams read in chunks: server streams (RealStream) and streams over memory (FakeStream).
    Sizes and counts are in units: bytes for binary streams, characters for ASCII and character streams. */

abstract class Stream {

   /** 0 ASCII, 1 binary, 4 character. */
   int streamType;

   int sqlType;

   /** Length in units; -1 when the server reported a null stream. */
   int size;

   /** Units not read yet. */
   int available;

   /** Units still allowed: > 0 caps each read and the total, < 0 means no cap, 0 ends reading. */
   int maxStreamSize;

   /** Units delivered by the last read. */
   int consumed;

   /** Units asked for by the last read. */
   int requestedStreamLength;

   boolean closed;

   /** Raw bytes of the last stream reply; InStream fills them from RawBytesPtr on. */
   byte[] RawBytes = new byte[0];

   int RawBytesPtr;

   Stream(int streamType, int sqlType, int maxSize) {
      this.streamType = streamType;
      this.sqlType = sqlType;
      maxStreamSize = maxSize;
   }

   /** Reads up to len units into b (byte[] or char[]) from off on. Returns the units read, or -1 at the end. */
   abstract int fetchStream(Object b, int streamType, int off, int len) throws SQLException;

   abstract boolean isNull();

   abstract void close() throws java.io.IOException;

   void checkOpen() throws SQLException {
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");
   }

   /** Opens the server stream named by oid (OPEN_STREAM) and reads its size. */
   static RealStream open(IRISConnection conn, byte[] oid, int serverCursorNumber, int streamType) throws SQLException {
      // The oid bytes become the stream's name, binary (1) maps to LONGVARBINARY and any other
      // type to LONGVARCHAR, and -1 as max size means no cap.
      RealStream s = new RealStream(conn, new String(oid), null, serverCursorNumber, streamType, streamType == 1 ? Types.LONGVARBINARY : Types.LONGVARCHAR, -1);
      s.getSize();
      return s;
   }

   /** Reads for the stream wrappers: in sequence when pos is 0, else from the 1-based position pos of a LOB's stream. */
   static int read(Stream s, long pos, Object b, int streamType, int off, int len) throws java.io.IOException {
      try {
         // A non-zero pos goes to the positional read, which leaves the stream's own sequential
         // position alone.
         if (pos != 0) return readAt((RealStream)s, pos, b, streamType, off, len);
         // A zero-length read returns 0 at once, without touching the connection.
         if (len == 0) return 0;
         // A pipelined fetch reply still on the wire would otherwise be read as stream bytes.
         if (s instanceof RealStream && !s.closed) ((RealStream)s).connection.checkOutStandingFetches();
         return s.fetchStream(b, streamType, off, len);
      } catch (SQLException e) {
         // The wrappers expose java.io streams, so an SQL failure is rethrown as IOException with
         // the cause kept.
         throw new java.io.IOException(e.getMessage(), e);
      }
   }

   /** Reads up to len units from the 1-based position pos of a server stream (STREAM_GET_BYTES) into b, converted
       as for streamType. The stream's own read position is left alone. Returns the units read, or -1 past the end. */
   static int readAt(RealStream s, long pos, Object b, int streamType, int off, int len) throws SQLException {
      s.checkOpen();
      if (pos > s.size) return -1;
      // Example: with size 10, pos 8 and len 5, len is cut to 10 - 8 + 1 = 3; pos 10 still reads 1
      // unit and pos 11 returns -1.
      if (len > s.size - pos + 1) len = (int)(s.size - pos + 1);
      if (len == 0) return 0;
      // Pending fetch replies are drained first so they are not read back as stream bytes.
      s.connection.checkOutStandingFetches();
      return RealStream.readStream(s.getByteStream(pos, len), b, off, len, streamType, s.sqlType);
   }

   /** Writes len bytes of b at pos of a LOB's stream, then refreshes its size. Returns the units written. */
   static int write(RealStream s, long pos, byte[] b, int off, int len) throws SQLException {
      int n = s.sendBytes(pos, b, off, len);
      // The size is reread so that it reflects whatever the write changed.
      s.getStreamSize();
      return n;
   }

   /** Cuts a LOB's stream to len units, then refreshes its size. */
   static void truncate(RealStream s, long len) throws SQLException {
      s.checkOpen();
      s.truncateStream(len);
      s.getStreamSize();
   }

   /** Releases the server's read lock on a LOB's stream and closes it; a second call does nothing. */
   static void free(RealStream s) throws SQLException {
      // Returns at once once closed is set, so a repeated free releases no lock.
      if (s.closed) return;
      try {
         s.releaseReadLock();
         s.close();
      } catch (java.io.IOException e) {
         throw new SQLException(e.getMessage());
      }
   }
}
