package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.sql.SQLException;

/** Provides the server access to stream data. Handles sending and reading the various messages
    to and from the server. */

class RealStream extends Stream {
   
   /** Connection object.*/
   IRISConnection connection;
   
   /** OID of the current row of data that contains the descriptor for this stream. */
   String streamOID;
   
   /** The server side handle for this stream. */
   byte[] streamHandle;
   
   /** The cursor number that is currently using this stream. */
   int cursorNumber = 0;
   
   /** InStream object used to read the stream. */
   InStream input;
   
   /** OutStream object used to write to the server. */
   OutStream output;
   
   RealStream(IRISConnection conn, String oid, byte[] handle, int serverCursorNumber, int streamType, int sqlType, int maxSize) throws SQLException {
      super(streamType, sqlType, maxSize);
      connection = conn;
      try {
         output = new OutStream(connection);
         output.wire.setConnectionInfo(connection.connectionInfo);
         input = new InStream(connection);
         input.setLocale(connection);
      } catch (java.io.IOException e) { 
         throw new SQLException("[CyvoDex IRIS JDBC] Communication link failure: " + e.getMessage(),"08S01",461);
      }
      streamOID = oid;
      streamHandle = handle;
      cursorNumber = serverCursorNumber;
   }
    
   /** Called once a stream has been returned to get it's actual size. NOTE: if the OPEN_STREAM message generated a server error while processing,
       this method will set the size variable to -1. The user will get this error via the
       stream read methods rather than getting an exception thrown when the stream is created. */
   final synchronized void getSize() throws SQLException {
      try {
         // Each request and its reply are done under the connection's message counter lock so
         // exchanges from different streams cannot interleave on the wire.
         synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber, IRISConnection.OPEN_STREAM);
            output.wire.set(streamOID);
            output.send(connection.messageCount.getCount());
            // A 403 reply marks a server error; size becomes -1 so the failure surfaces through
            // the read methods instead of here.
            if (input.readMessage(cursorNumber, 0, IRISConnection.ALLOW_ERROR_403) == IRISConnection.ALLOW_ERROR_403) {
               size = -1;
               return;
            }
            // The server returns a fresh handle on open, replacing whatever handle the constructor
            // received.
            streamHandle = input.wire.getByteArray();
            size = input.wire.getInt();
            available = size;
         }
      } catch (Exception e) {
         throw new SQLException("Error reading stream data: " + e.getMessage());
      }
   }
   
   /** Asks the server for the size of the stream identified by the current stream handle.
       Sets size to -1 if the server reports an error. */
   final synchronized void getStreamSize() throws SQLException {
      // GET_STREAM_SIZE needs an open handle, so getSize must have run first.
      if (streamHandle == null) throw new SQLException("Null stream handle");
      try {
         synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber, IRISConnection.GET_STREAM_SIZE);
            output.wire.set(streamHandle);
            output.send(connection.messageCount.getCount());
            if (input.readMessage(cursorNumber, 0, IRISConnection.ALLOW_ERROR_403) == IRISConnection.ALLOW_ERROR_403) {
               size = -1;
               return;
            }
            size = input.wire.getInt();
            available = size;
         }
      } catch (Exception e) {
         throw new SQLException("Error reading stream data: " + e.getMessage());
      }
   }
   
    /** Returns an array of bytes from this stream. The first position is 1.
        This method does not update the internal available or maxStreamSize variables
        so this method can be called independent of the byte reading methods.*/
      
      synchronized byte[] getByteStream(long pos, int len) throws SQLException {
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");
      if (size == 0) return new byte[0];
      if (pos > size) return null;
      // Parameters are checked only after the zero-size and past-end shortcuts, so an empty stream
      // returns an empty array even for a bad pos or len.
      if ((len < 0) ||(pos <= 0)) throw new SQLException("Invalid parameters: pos = " + pos + " len = " + len); 
      // Clamps len to the bytes left from pos onward, counting pos itself: with size 10 and pos 8,
      // len becomes 3.
      if (size-pos < len) len = (int)((size-pos)+1);
      synchronized (connection.messageCount) {
         output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_GET_BYTES);
         output.wire.set(streamHandle);
         output.wire.set(pos);
         output.wire.set(len);
         output.send(connection.messageCount.getCount());
         input.readMessage(this,cursorNumber, InStream.BYTE_STREAM, IRISConnection.ALLOW_ERROR_403,false); 
         // The buffer is returned as is only when the server filled it exactly, so callers never
         // see trailing unused bytes.
         if (RawBytes.length == RawBytesPtr)
            return RawBytes;
         else
            return BufferUtils.copyByteArray(RawBytes, 0, RawBytesPtr);        
      }
   }

   /** Finds the position of the passed in octetPattern in this stream. Starts the search
       at the startPosition. Returns the position of octetPattern. The position starts at 1.
       If the pattern was not found, -1 is returned. */
   long getPosition(byte[] pattern, long start) throws SQLException {
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");
      // A stream with no size or a failed open (-1) is treated as having no match.
      if (size <= 0) return -1;
      synchronized (connection.messageCount) {
         output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_GET_POSITION);
         output.wire.set(streamHandle);
         output.wire.set(start);
         output.wire.set(pattern);
         output.send(connection.messageCount.getCount());
         input.readMessage(cursorNumber, 0, 0);
         return input.wire.getLong();
      }
   }
   
   /** Method called by the read methods to return a section of this streams data.
       Handles setting the internal variables of this object for the stream reads.
       Returns the number of units added to b. Returns -1 if there was an error. This
       method is thread safe.
   */
   synchronized int fetchStream(Object b, int streamType, int off, int len) throws SQLException {
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");
      // Returns -1 once everything has been read or when no more is allowed; callers treat -1 as
      // end of stream.
      if (available <= 0) return -1;
      if (maxStreamSize == 0) return -1;
      if (len > available) len = available;
      // A positive maxStreamSize caps each request; a negative one means no cap, and zero ends
      // reading.
      if ((maxStreamSize > 0) && (len > maxStreamSize)) len = maxStreamSize;

      synchronized (connection.messageCount) {
         output.wire.writeHeader(cursorNumber, IRISConnection.READ_STREAM);
         output.wire.set(streamHandle);
         output.wire.set(len);
         output.send(connection.messageCount.getCount());
         // Recorded before reading the reply so the read into RawBytes knows how much to expect.
         requestedStreamLength = len;
         int rc = input.readMessage(this,cursorNumber, InStream.BYTE_STREAM, IRISConnection.ALLOW_ERROR_403,false); 
         if (rc == IRISConnection.ALLOW_ERROR_403) {
            // Assigning null only changes the local parameter; the caller's buffer is left as it
            // was.
            b =  null;
            return -1;
         }
         consumed = readStream(RawBytes, b, off, len, streamType, sqlType);
         // available and maxStreamSize both shrink by what was actually consumed, not by the
         // requested len.
         available -= consumed;
         if (maxStreamSize > 0) maxStreamSize -= consumed;  
      }
      return consumed;
   }
   
   
  
    boolean isNull() {
      // A size of -1 means opening failed, and that is reported as a null value.
      if (size == -1)
         return true;
      else
         return input.wire.isNull();
   }

   /** Tell the server it can drop all references to this stream and close it.
    If this stream is already closed, then just ignore. */
   synchronized void close() throws java.io.IOException {
      // Closing twice sends no second CLOSE_STREAM message.
      if (closed)return;
      size = 0;
      streamOID = null;
      try {
         synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber, IRISConnection.CLOSE_STREAM);
            output.wire.set(streamHandle);
            // No reply is read for CLOSE_STREAM; if sending fails the stream stays open, since the
            // fields below are cleared only after success.
            output.send(connection.messageCount.getCount());            
         }
      } catch (Exception e) {
         throw new java.io.IOException(e.getMessage());
      }
      streamHandle = null;
      connection = null;
      available = 0;
      closed= true;
   }

   /** Method used to send a stream to the server. Returns the server side stream handle created
       by doing this, or the stream's bytes themselves when they are small enough to be sent inline.
       If byteLength is negative, then the stream will read until the stream returns -1.
       This option is only valid if the input stream is a Reader. */
   static Object sendStream(IRISConnection connection, Object s, int length, int streamType, int sqlType, int serverCursorNumber) throws SQLException {
      // Small streams are returned as raw bytes to be sent inline, only for newer protocols,
      // binary streams or character streams on a Unicode server, and a positive length within the
      // immediate size limit.
      if ((connection.protocolVersion > 49) && ((streamType == 0 && connection.isServerUnicode()) || streamType == 1) && (length > 0) && (length <= connection.getSendStreamImmeadiateSize())) {
         Object tmpByteArray =  sendStreamImmediate((java.io.InputStream)s, length, streamType);
         // A single zero byte is still stored as a server stream rather than sent inline.
         if (length == 1 && ((byte[])tmpByteArray)[0] == 0) 
            return sendStream(connection, new java.io.ByteArrayInputStream((byte[])tmpByteArray),length, streamType, sqlType, serverCursorNumber, null);
         else
            return tmpByteArray;
      } else
         return sendStream(connection, s, length, streamType, sqlType, serverCursorNumber, null);
   }   

  /** Reads up to length bytes from the stream into a byte array so they can be sent inline
      with the request. Stops early if the stream ends. */
   static Object sendStreamImmediate(java.io.InputStream stream,int length, int streamType) throws SQLException {
      int bytesToRead;
      int bytesRead;
      byte byteArray[] = new byte[length];
      bytesToRead = length;
      while( bytesToRead > 0 ){
         try {
            bytesRead = stream.read(byteArray, length - bytesToRead, bytesToRead);            
         } catch(java.io.IOException ex) {
            throw new SQLException("Error sending stream: " + ex.getMessage());
         }
         if(bytesRead == -1){ // EOF reached
            break;
         }
         bytesToRead -= bytesRead;
      }

      // Rewind streams that support mark, unless they are buffered streams.
      if(stream.markSupported() && !(stream instanceof java.io.BufferedInputStream)){
            try {
               stream.reset();
            } catch (Exception ex){
               // The data is already consumed; the stream simply cannot be repositioned.
          }
      }
      return byteArray;
   }

   static Object sendStream(IRISConnection connection, Object s, int length, int streamType, int sqlType, int serverCursorNumber, byte[] handle) throws SQLException {
      java.io.InputStream stream = null;
      java.io.Reader reader = null;
      int bytesToSend;
      int maxSendBuffSize = connection.getMaxSendBuffSize();
      try {
         while(true) {
            // A negative length means unknown length; every chunk is then the full maximum buffer
            // size.
            if ((length < 0) || (length > maxSendBuffSize))
               bytesToSend = maxSendBuffSize;
             else
               bytesToSend = length;
            synchronized (connection.messageCount) {
               if (streamType == 4) {
                  connection.outMessage.wire.writeHeader(serverCursorNumber, IRISConnection.STORE_CHARACTER_STREAM);
                  // The first chunk sends 0 to create a new server stream; later chunks send the
                  // handle returned by the previous reply so the data is appended.
                  if (handle == null)
                     connection.outMessage.wire.set(0);
                  else
                     connection.outMessage.wire.set(handle);
                  connection.outMessage.wire.writeReader((java.io.Reader)s,bytesToSend);
               } else {
                  if (streamType == 1) {
                     connection.outMessage.wire.writeHeader(serverCursorNumber, IRISConnection.STORE_BINARY_STREAM);
                     if (handle == null)
                        connection.outMessage.wire.set(0);
                     else
                        connection.outMessage.wire.set(handle);
                     connection.outMessage.wire.writeInputStream((java.io.InputStream)s, bytesToSend, streamType, sqlType);                  
                  } else {
                     // Any other input stream is sent as a CHARACTER stream, not a BINARY stream.
                     connection.outMessage.wire.writeHeader(serverCursorNumber, IRISConnection.STORE_CHARACTER_STREAM);
                     if (handle == null)
                        connection.outMessage.wire.set(0);
                     else
                        connection.outMessage.wire.set(handle);
                     connection.outMessage.wire.writeInputStream((java.io.InputStream)s, bytesToSend, streamType, sqlType);
                  }
               }
               connection.outMessage.send(connection.messageCount.getCount());
               connection.inMessage.readMessage(serverCursorNumber, 0, 0);
               // The output buffer is cleared before the next chunk is built on it.
               connection.outMessage.wire.reset(); 
               handle = connection.inMessage.wire.getByteArray(); 
            }
            if (length >= 0) {
               length -= bytesToSend;
               if (length == 0) break;
            } else {
               // With unknown length, the end can only be detected by peeking a character, which
               // is done only for Readers.
               if (streamType != 4) 
                  throw new SQLException("Negative length supported only with Reader.", "S1000");
               reader = (java.io.Reader)s;
               int c = reader.read();
               // A peeked character is pushed back so it is sent with the next chunk; an existing
               // PushbackReader is reused to avoid wrapping it again and again.
               if (c >= 0) { // Push the character back so the next chunk includes it
                  java.io.PushbackReader pb;
                  if (reader instanceof java.io.PushbackReader) 
                     pb = (java.io.PushbackReader)reader;                  
                  else
                     pb = new java.io.PushbackReader(reader);
                  pb.unread(c);
                  s = pb;
               } else
                  break;
            }
         }
         if (streamType != 4) {
            // Rewind streams that support mark, unless they are buffered streams.
            stream = (java.io.InputStream)s;
            if(stream.markSupported() && !(stream instanceof java.io.BufferedInputStream)){
               try {
                  stream.reset();
               } catch (Exception ex){
                  // The data is already consumed; the stream simply cannot be repositioned.
             }
            }   
         }
         // Holds the handle from the last reply, which identifies the whole stored stream.
         return handle;
      } catch(Exception e) { throw new SQLException("Error writing stream: " + e.getMessage()); }
   }

   /** Method that takes in a byte array and writes it into this stream starting at position pos (first position is 1).
        The count returned by the server is returned. offset is used to indicate where in the byte array to start reading from 
        the len indicates how many bytes to read from the array. The offset indexes from 0.*/
   int sendBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");

      if (pos < 1) throw new SQLException("pos cannot be less than 1: " + pos);
      // An offset equal to the array length is allowed and sends zero bytes.
      if (offset > bytes.length) throw new SQLException("Offset value greater then the length of the byte array: " + offset);
      // len is cut to the bytes left after offset: with 10 bytes and offset 4, len becomes at most
      // 6.
      if ((offset+len) > bytes.length) len = bytes.length - offset;
      synchronized (connection.messageCount) {
         output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_SET_BYTES);
         output.wire.set(streamHandle);
         output.wire.set(pos-1); // Protocol indexes from 0
         output.wire.set(len);
         output.wire.append(bytes, len, offset);        
         output.send(connection.messageCount.getCount());
         input.readMessage(cursorNumber, 0, 0);
         return input.wire.getInt();
      }
   }
   
   /** Method to truncate this stream. The resulting stream will be of length 'len'. */
   void truncateStream(long len) throws SQLException {
      // Empty or failed streams are left untouched, even if closed or len is negative.
      if (size <= 0) return;
      if (closed)
         throw new SQLException("This stream object is closed.", "08003");
      if (len < 0) throw new SQLException("value for len cannot be negative: " + len);
      synchronized (connection.messageCount) {
         output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_TRUNCATE);
         output.wire.set(streamHandle);
         output.wire.set(len);
         output.send(connection.messageCount.getCount());
         input.readMessage(cursorNumber, 0, 0);
      }
   }

   /** Tells the server that we are done with this stream, and it can release the read lock it has on this stream. This should be called
       even when the stream is already read since the server may still have a read lock on this stream. */
   void releaseReadLock() throws java.io.IOException {
      // Servers older than protocol 49 have no read-lock release, so nothing is sent.
      if (connection.protocolVersion < 49) return;
      try {
         synchronized (connection.messageCount) {
            output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_RELEASE_READ_LOCK);
            output.wire.set(streamHandle);
            output.send(connection.messageCount.getCount());
            input.readMessage(cursorNumber, 0, 0);
         }
      } catch (Exception e) { 
         // Ignore this message if the server doesn't recognize it. This an older server.
         if (e.getMessage().contains("[%msg: <Unknown xDBC function: SR>]")) return;
         throw new java.io.IOException(e.getMessage());
      }
   }
   
   /** Copies a chunk of received bytes into the destination array, converting them into the
       byte or character form required by the stream type. Returns the number of units written. */
   static int readStream(byte[] ucs2, Object stream, int offset, int length, int streamType, int sqlType) throws SQLException {
      if (streamType == 0) 
         return ListUtil.readAsciiStream(ucs2, (byte[])stream, offset, length, sqlType);
        else
      if (streamType == 1) {
         // When source and destination are the same array no copy is made.
         if (ucs2 != stream) System.arraycopy(ucs2, 0, (byte[])stream, offset, length);
         return length;
      } else
      if (streamType == 4)
         return ListUtil.readCharacterStream(ucs2, (char[])stream, offset, length, sqlType);
      else 
        throw new SQLException("Unknown stream type: " + streamType);
   }
}
