package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads server replies from the connection's input stream: a 14-byte header, then the body,
 * repeated while the header's high bit says more fragments follow.
 */
public class InStream
{
	static final int SEND_DATA        = 0;
    static final int BYTE_STREAM      = 1;
    static final int FETCH_DATA       = 2;
    static final int OOB_FETCH        = 3;

    public IRISConnection connection;

    LogFileStream           logFile;
    public BufferRO         wire;
    String                  locale;
    public InputStream      inputStream;
    /**
     * Holds at most one out-of-band fetch reply; a second add() before the first is taken throws
     * IllegalStateException.
     */
    LinkedBlockingQueue<BufferRO>     messages = new LinkedBlockingQueue<BufferRO>(1);

    InStream(IRISConnection conn) throws IOException
    {
        inputStream                 = conn.inputStream;
        connection                  = conn;
        logFile                     = connection.logFile;
        locale                      = null;
    }

    public InStream(InputStream input, LogFileStream log) throws IOException
    {
        inputStream                 = input;
        connection                  = null;
        logFile                     = log;
        locale                      = null;
    }
    
    InStream(IRISConnection conn, BufferRO inWire) throws IOException
    {
        inputStream                 = conn.inputStream;
        connection                  = conn;
        logFile                     = connection.logFile;
        locale                      = null;
        wire                        = inWire;
    }

    public void setLocale (IRISConnection conn)
    {
        // Only a non-Unicode server whose locale is not ISO8859_1 gets a locale; otherwise it
        // stays null.
        if (!conn.connectionInfo.isUnicodeServer && !conn.connectionInfo.serverLocale.toUpperCase().matches("ISO8859_1"))		
        {
            locale                  = conn.connectionInfo.serverLocale;
        }
    }

    public void setLocale (String inLocale, boolean isUnicodeServer)
    {
        if (isUnicodeServer || inLocale.toUpperCase().matches("ISO8859_1"))		
        {
            locale                  = null;
        }
        else
        {
            locale                  = inLocale;
        }
    }
    
    /**
     * Any read that returns less than one byte closes the stream and the connection, so the caller
     * never sees a short or empty read.
     */
    private int read (byte buffer[], int offset, int count) throws SQLException,
            IOException      
    {
        int len;
        
        len = inputStream.read (buffer, offset, count);
        if (len < 1)
        {
            inputStream.close();
            if(connection != null) {
                connection.close();
            }

            if (len == 0)
            {
                throw new SQLException("Server unexpectedly closing communication device",
                        "08S01", 461);
            }
            else
            {
                throw new SQLException("Communication error:  Server closed communication device",
                        "08S01", 461);
            }
        }
        return len;
    }
    
    /**
     * Loops until exactly count bytes are read; read() throws rather than returning zero, so the
     * loop always progresses.
     */
    private int readBuffer (byte buffer[], int offset, int count) throws SQLException, IOException      
    {
        int len = 0, cb = 0;
        while (cb < count)
        {
            len = read(buffer, offset + cb, count - cb);
            cb += len;
        }
        return cb;
    }
       
    /**
     * Appends the body after the bytes already in the buffer, so continuation fragments land after
     * earlier ones.
     */
    private int readBuffer(BufferRO list) throws SQLException, IOException
    {
        int len = 0, cb = 0;
        int count = list.Header.getMessageLength();
        int offset = list.getEndLength();
        
        while (cb < count )
        {
            len = read(list.getTCPBuffer(), offset + cb, count - cb);
            cb += len;
        }
        return cb;
    }
    
    /**
     * A count mismatch on a client-side reply closes the connection; a statement id of 0 skips the
     * statement check.
     */
    private void checkHeader(MessageHeader header, int stmt_id, int msgCount) throws SQLException, IOException
    {
        // 14-byte message header
        readBuffer (header.hBuffer, 0, 14);
        
        //If the message does not come from IRIS check if the header fits correctly with connection message number
        if(!isHeaderInitiatedFromIRIS(header) && header.getCount() != msgCount) {        			
        	// This always throws, so the statement check below runs only on a matching count or a
        	// server-initiated message.
        	invalidMessageReceived(header);
        }
        
        if (stmt_id != 0 && stmt_id != header.getStatementID())
        {
            inputStream.close();
            throw new SQLException("Invalid Statement Number (452); expected: " +
                    stmt_id + " got: " + header.getStatementID() + ". Server returned: " +
                    header.getError() + ". Connection closed", "08S01", 452);
        }
    }
    
    /**
     * Drains another statement's pending fetch first, so its bytes are not read as this
     * statement's reply.
     */
    int readMessage(IRISStatement stmt, int type, int allowError) throws SQLException
    {
        int stmt_id = stmt.serverCursorNumber;

        // Drain pending out-of-band fetch data of another statement before reading
        if(connection.activeFetchStatement != null &&
            		(connection.activeFetchStatement != stmt ||
            		(connection.activeFetchStatement == stmt && type < FETCH_DATA))) {

            	if(connection.activeFetchStatement.weakResultSetReference != null &&
            			connection.activeFetchStatement.outstandingReads > 0) {
            		connection.activeFetchStatement.readPendingFetch();
            	}
        }

        if(type == FETCH_DATA && stmt != null) {
            // Scroll-insensitive result sets (1004) are read as plain data
            if (stmt.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
            	// Type 1004 is read in one go as ordinary data, so no follow-up fetch is requested
            	// for it.
            	type = SEND_DATA;
            }
        }

        boolean requestData = type == FETCH_DATA;
        int ret = readMessage(stmt, stmt_id, type, allowError, requestData);
        
        // The statement is remembered as active only after a clean fetch, because its next block
        // may still be in flight.
        if((type == FETCH_DATA) && ret == 0) {
        	connection.activeFetchStatement = stmt;
        }
        else {
        	connection.activeFetchStatement = null;
        }
        
        return ret;
    }
    
    int readMessage(int stmt_id, int type, int allowError) throws SQLException
    {
    	connection.checkOutStandingFetches();
        return readMessage(null, stmt_id, type, allowError, false);
    }
    
	/**
	 * Without a connection the expected message count is 0.
	 */
	protected int readMessage(Object inObj, int stmt_id, int type, int allowError, boolean requestData) throws SQLException
	{
		int messageCount = (connection == null) ? 0 : connection.messageCount.count;
		return readMessage(inObj, stmt_id, type, allowError, requestData, messageCount);
	}
	
	
    //returns error message not SQLCODE
    protected int readMessage(Object inObj, int stmt_id, int type, int allowError, boolean requestData, int messageCount) throws SQLException
    {
        int MessageLength = 0;
        Stream cstream = null;
        BufferRO list = null;
        IRISStatement stmt = null;
        int highBit = 1;
        int error = 0;
        MessageHeader header = new MessageHeader();
        
        try
        {
            if (type == BYTE_STREAM)
            {
                cstream = (Stream)inObj;
                // A stream read always starts filling RawBytes from the beginning.
                cstream.RawBytesPtr=0;
                while (highBit != 0)
                {
                    checkHeader (header, stmt_id, messageCount);
                                        
                    MessageLength = header.getMessageLength();
                    highBit = header.getHighBit();
                    if (MessageLength != 0)
                    {
                        // Each non-empty fragment is appended to the stream's bytes; the loop ends
                        // on an empty or final fragment.
                        MessageLength = readStream(header, cstream);
                        continue;
                    }
                    
                    if (logFile != null)
                    {
                        if (highBit == 0)
                        {
                            // Log header in case there was no data
                           logFile.dump(null, 0, 0, 0, header.hBuffer);
                        }
                    }
                    break;
                }
                // Error 403 on a stream read means a null stream.
                if (header.getError() == 403)
                    throw new SQLException("Null stream 403 error! ", "S1000", header.getError());
            }
            else
            {
                stmt = (IRISStatement) inObj;
                if (stmt != null) {
                	if(stmt.outstandingReads > 0) {
                		// A read the statement already has outstanding is matched against its own
                		// server number, not the connection count.
                		messageCount = stmt.nextServerNumber;
                		stmt.outstandingReads--;
                	}
				}
            	
                while (highBit != 0)
                {
                    checkHeader (header, stmt_id, messageCount);
                    if (stmt != null)
                    {
                        if(stmt.canceled) {
                            // A canceled statement with no error reports 100, so the caller stops
                            // reading rows.
                            if(header.getError() == 0)
                                header.setError(100);
                        }
                    	if(requestData && (header.getError() == 0)) {
                    		if(stmt.weakResultSetReference != null) {
                    			// The next fetch is requested once, after the first clean header,
                    			// so the server can send it while this reply is processed.
                    			stmt.weakResultSetReference.get().requestFetch(stmt.connection.messageCount.getCount());
                    			requestData = false;
                    		}
                    	}                    	
                    }

                    highBit = header.getHighBit();
                    
                    if (list == null) {
                        // The first fragment creates the buffer; later fragments grow it so the
                        // whole reply stays contiguous.
                        list = new BufferRO(wire, header, locale, (type == FETCH_DATA));
                    }
                    else {
                        list.growBuffer(header);
                    }

                    list.addToEndLength(readBuffer(list));
                    
                    if (logFile != null)
                    {
                        if (highBit == 0)
                        {
                            logFile.dump(list, 0);
                        }
                    }
                }

                if( type == OOB_FETCH) {            
                  	// Out-of-band replies are queued rather than replacing wire, which may still
                  	// be in use by the current reader.
                  	messages.add(list);
                }
                else {
                	// Readers that take wire under this lock see either the old reply or the whole
                	// new one.
                	synchronized(this) {
                         wire = list;
					}
                }
            }
            error = header.getError();
        }
        
        catch (IOException e)
        {
            // Any I/O failure leaves the stream unusable, so it is closed before SQLState 08S01 is
            // raised.
            try { inputStream.close(); }
            catch (IOException e2)      { /* do nothing */ }            

            throw new SQLException("Communication error: " +
                    e.getClass().getSimpleName() + ": " + e.getMessage(), "08S01", 461);
        }
        
        // Process error 
        if (error == 0) return 0;
        try {
	        if (connection == null){
	            return error;
	        }
	    	return connection.processError (error, allowError);
        }
        catch (Exception e) {
        	// If processing the error fails, the queued out-of-band reply is dropped so the next
        	// add() finds room.
        	if(!messages.isEmpty()) {
        		messages.remove();
        	}
        	throw e;
        }
    }

    private int readStream (MessageHeader header, Stream cstream) throws SQLException, IOException
    {
        int                       RawBytesPtr;
        byte[]                  b;

        RawBytesPtr  = cstream.RawBytesPtr;
        int MessageLength = header.getMessageLength();
            
        // The byte array grows to exactly the needed size, copying what is kept. Example: pointer
        // 100 and length 50 with 120 bytes gives 150 bytes.
        if( RawBytesPtr + MessageLength > cstream.RawBytes.length)
        {
            b = new byte[RawBytesPtr + MessageLength];
            if (RawBytesPtr>0)
            {
                BufferUtils.copyByteArray(cstream.RawBytes,0,b,0,RawBytesPtr);
            }
            cstream.RawBytes = b;
        }            

        int cb = readBuffer(cstream.RawBytes,RawBytesPtr, MessageLength);
        RawBytesPtr += cb;            

        if (logFile != null)
        {
            logFile.dump(cstream.RawBytes, RawBytesPtr-MessageLength,MessageLength,0,header.hBuffer);
        }

        cstream.RawBytesPtr = RawBytesPtr;
        return cb;
    }
    
    /**
     * Always throws SQLState 08S01 code 452 after closing the connection, or only the stream when
     * there is none.
     */
    private void invalidMessageReceived(MessageHeader header) throws SQLException, IOException {
    	
        if (logFile != null)    {
            if (header.getHighBit() == 0)        {
                logFile.dump(header, 0);
            }
        }
        
        try{
        	if(connection != null) {
        		connection.close();
        	}
        	else {
        		inputStream.close();
        	}
		}
        catch(SQLException e){
        	// If closing the connection fails, the stream is still closed and a communication
        	// error is thrown instead.
        	inputStream.close();
            throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);

        }
        
        if(connection == null) {
        	throw new SQLException("Invalid Header, count: " + header.getCount() +
                    ". Server returned: " + header.getError() + ". Connection closed", 
                    "08S01", 452);
        }
        else {
        	throw new SQLException("Invalid Message Count (452); expected: " +
                    connection.messageCount.count + " got: " + header.getCount() +
                    ". Server returned: " + header.getError() + ". Connection closed", 
                    "08S01", 452);
        }    	
    }
    
    public int readMessage() throws SQLException
    {
        // Takes the second byte of the error code as an ASCII digit. Example: 0x3300 gives '3' -
        // '0' = 3.
        return ((readMessage (null, 0, 0, -1, false)&0xff00)>>8) - '0';
    }

    /**
     * Checks the first server header: it must carry no body and no error, and the SHA-256 of
     * header bytes 4 to 11 must equal hash.
     */
    public boolean checkSHeader(byte[] hash, Socket sock)  throws SQLException, IOException, NoSuchAlgorithmException 
    {
        MessageHeader sheader = new MessageHeader();

    	try 
    	{
            //Timeout to 5 seconds to not hang on the server indefinitely
        	int timeout = sock.getSoTimeout();
    		// A 5-second timeout keeps a silent server from blocking the check; the old timeout is
    		// restored only on success.
    		sock.setSoTimeout(5000);
    		readBuffer (sheader.hBuffer, 0, 14);
    		sock.setSoTimeout(timeout);
        }
        catch (Exception e)
        {
        	if (logFile!=null) 
        	{        		
        		logFile.logApi(e.getMessage());                	
        	}
        	// Any failure reading the header, including a timeout, counts as a failed check rather
        	// than an exception.
        	return false;
        }
      
        if (logFile != null)
        {
            logFile.dump(sheader,0,logFile.bSkipLogging);
        }
      
        if (((sheader.getMessageLength() == 0) && (sheader.getError()==0)))
        {
        	byte[] headerBytes = BufferUtils.copyByteArray(sheader.hBuffer, 4, 8);
          	byte[] inHash = MessageDigest.getInstance("SHA-256").digest(headerBytes);
         	
         	if(hash.length != inHash.length) {
         		return false;
			}
         	for (int i = 0; i < hash.length; i++) {
    			if (hash[i] != inHash[i]) {
    				return false;
    			}
    		}         	
          	return true;
        }
        else
             return false;
    }
    
    /**
     * Errors 0 and 1 count as success; any other code throws, using the body as the message when
     * there is one.
     */
    public final int readHeaderXEP(boolean read_data)
    		throws SQLException, Exception 
    {
        wire.clearList();
        readBuffer (wire.Header.hBuffer, 0, 14);    	
    	int MessageLength = wire.Header.getMessageLength();
        int hasError = wire.Header.getError();
        if( (hasError == 1) || (hasError == 0) ){
        	if(read_data){
        		if (MessageLength > 0 ){
        			wire.setBuffer(wire.Header);
                    readBuffer(wire);
        		}
        		if (logFile != null){
        			logFile.dump (wire,0);                        
        		}
        	}
        	else{
        		if (logFile != null){
        			logFile.dump (wire.Header,0);                        
        		}            
        	}
        }
        else{
        	if (MessageLength > 0 ){
    			wire.setBuffer(wire.Header);
                readBuffer(wire);
                if (logFile != null){
                    logFile.dump (wire,0);                        
                };
                throw new Exception(wire.getString());                   
    		}
        	else{
        		if (logFile != null){
        			logFile.dump (wire.Header,0);                        
        		}
                throw new Exception("XEPError occured: " + hasError );
        	}
        }
		return hasError;
	}
	
	/**
	 * Reads a header only, then reads exactly its message length as raw bytes.
	 */
	byte[] readBytesXEP() throws SQLException, Exception{
		readHeaderXEP(false);	
		return readBytesXEP(wire.Header.getMessageLength());
	}
	
	private byte[] readBytesXEP(int len) throws SQLException, IOException {		
		byte []ba = new byte[len];
		readBuffer (ba, 0, len);		
        if (logFile != null){
            logFile.dump(ba,0,len,0,wire.Header.hBuffer);
        }
		return ba;
	}
	
	/**
	 * Collects bodies until a header with length 0 arrives; an error header throws instead.
	 */
	List<byte[]> readListofByteArraysXEP2() throws Exception
	{
		List<byte[]> byteArrays = new ArrayList<byte[]>();
		while(true){
			readHeaderXEP(true);
			if(wire.Header.getMessageLength() == 0){
				break;
			}
			// Each item is the wire's TCP buffer as getTCPBuffer returns it after that read.
			byteArrays.add(wire.getTCPBuffer());
		}
		return byteArrays;
	}
	
	public void readHeaderSYSIO(long msgid) throws SQLException
	{
		List<Integer> noAllowedErrors = new ArrayList<Integer>();
		readHeaderSYSIO(msgid, noAllowedErrors);
	}
	
	public int readHeaderSYSIO(long msgid, List<Integer> allowedErrors) throws SQLException
	{
		// We must read our server's reply and then look at the response
    	connection.checkOutStandingFetches();
		int errorCode = connection.inMessage.readMessage(null, 0, 0, -1, false);
		// The reply code is taken relative to 51712, so 0 is success and anything else is a SYSIO
		// error code.
		int sysioReturnCode = errorCode - 51712;
		if(sysioReturnCode != 0) {
			ListItem it = readBodySingleNodeSYSIO();
			String errorMsg = DBList.getString(it, connection.getServerLocale());
			// Codes in allowedErrors are returned to the caller instead of thrown; the error text
			// is consumed either way.
			if(!allowedErrors.contains(sysioReturnCode)) {
				throw new SQLException("Exception thrown on server (code = " + sysioReturnCode + ") : " + errorMsg);
			}
		}
		
		return sysioReturnCode;
	}
	
	/**
	 * Reads one list element from wire at its current position and moves wire past it.
	 */
	public ListItem readBodySingleNodeSYSIO() {
		ListItem it = wire.m_item.clone();
		wire.getOffset();
		it.nextOffset = DBList.getListElement(it.nextOffset,  it);
		wire.setOffset(it.nextOffset);
		return it;
	}
	
	
	/**
	 * Reads straight from the stream until a zero-length item is followed by bytes 2 and 0xFF,
	 * splitting the data into list items as it arrives.
	 */
	public int readBodyManyNodesSYSIO(List<ListReader> listReaders) throws IOException, SQLException {
		
		/* readVal is the underlying byte array used to read data into
		 * listReaders contains the list of values to be returned from this function
		 * dataLengthAndOffset is used to maintain a data length and offset
		 */
		int dataLength = 0, dataOffset = 0;
		
		int[] dataLengthAndOffset = {0, 0};
		byte[] readVal = null;
		int readOffset = 0, copyOffset = 0, copyLength = 0;
		int lengthRead = 0;
		
		boolean foundEndingSequence = false;
		/*
		 * the message ends when an item of length 0 is followed
		 * by the ending sequence bytes (2, 0xFF)
		 */
		
		while(!foundEndingSequence) {
			// A new array is made when leftover bytes must move to the front, on the first pass,
			// or when the array is full.
			if(copyOffset != 0 || readVal == null || copyLength >= readVal.length) {
				dataLength = dataLengthAndOffset[0];
				dataOffset = dataLengthAndOffset[1];
	
			/*
			 * create new array to read in next set of data
			 */			
				byte[] nextReadVal;
				// A partial item larger than the leftover bytes needs room for the whole item plus
				// 2 ending bytes; otherwise the array grows by 64 KiB.
				if ((dataOffset + dataLength) > copyLength) { //need to increase array size to accomodate next message
					nextReadVal = new byte[dataOffset + dataLength + 2]; // Add 2 to $Length
				}
				else {
					nextReadVal = new byte[copyLength + 0x10000];   // 64*1024
				}
			/*
			 * if there is information that has already been read into readVal,
			 * copy it and continue reading into the new array where we left off
			 */
				if(copyLength > 0) {
					System.arraycopy(readVal, copyOffset, nextReadVal, 0, copyLength);
					readOffset = copyLength;
				}
				/*
				 * nothing left over to carry, start at the beginning
				 */
				else
                    readOffset = 0;
	
				readVal = nextReadVal;
			}
			else {
				readOffset = copyLength;
			}
			
            
            // read() closes the connection and throws at end of stream, so bytesRead is at least 1.
            int bytesRead = read(readVal, readOffset, readVal.length-readOffset);
 
            if (logFile != null)
            {
                logFile.dump(readVal, readOffset, bytesRead, 0, null);
            }
                
			
			lengthRead += bytesRead;
            
            
			/*
			 * pass in the underlying byte array, number of bytes
			 * available in it, and the list for elements 
			 * to be stored
			 */
			copyOffset = indexBytesToCacheList(readVal, readOffset + bytesRead, 
					listReaders, dataLengthAndOffset);
	
			/*
			 * set copyLength to the rest of the data in readVal 
			 * that has not yet been read into listReaders
			 */
			copyLength = readOffset + bytesRead - copyOffset;
			// -1 from the indexer marks the ending sequence and stops the loop.
			foundEndingSequence = (copyOffset == -1);
		}
		
		// Example: 1002 bytes read in total, of which 2 are the ending bytes, returns 1000.
		return lengthRead - 2; // subtract 2 to remove the ending bytes as not part of message
	}
	
	/*
	 * indexes each item in the byte array up to numBytes
	 * and adds a ListReader for it to listReaders
	 */
	private int indexBytesToCacheList(byte[] readArr, int numBytes, 
			List<ListReader> listReaders, int[] dataLengthAndOffset) {
		
		int dataLength = 0, dataOffset = 0;
		
		/* in each iteration of this loop, one binary item is evaluated
		 * for each item, dataLength and dataOffset are given values
		 * which are then used to construct the list item for
		 * that index
		 */
		int readOffset = 0;
		while(readOffset < numBytes) {
            /* If there are fewer than 7 bytes left in readArr and they do not
             * form the ending sequence, they cannot be indexed yet.
             */
            if( (numBytes - readOffset) < 7  && !isEndingSequenceSYSIO(readArr,numBytes) )
            {
                return readOffset;            
            }
            
            
			DBList.getDataLengthAndOffset(readArr, readOffset, dataLengthAndOffset);
			
			dataLength = dataLengthAndOffset[0];
			dataOffset = dataLengthAndOffset[1];
			
			/* when no further items are expected to be found,
			 * dataLength is 0 and the ending sequence follows
			 */
			if(dataLength == 0 && isEndingSequenceSYSIO(readArr, readOffset + 2)) {
				return -1;
			}

			/* If the number of bytes in readArr is not sufficient for this item, return readOffset so that it can be 
			 * copied and additional bytes from the input stream can be read and loaded in.
			 */
			if (readOffset + dataOffset + dataLength > numBytes) 
				return readOffset;

			/* the item determined above is added to listReaders
			 */
			ListItem li = new ListItem(readArr, readOffset + dataOffset + dataLength);
			li.nextOffset = readOffset;
			ListReader listReader = new ListReader(li,connection.getServerLocale());
            listReaders.add(listReader);

			/*
			 * readOffset is given the new index to which readArr has been 
			 * read, so as to consume the next item
			 */
			readOffset = readOffset + dataOffset + dataLength;
			

		}
		
		return readOffset;
	}
	
	private static boolean isEndingSequenceSYSIO(byte[] buffer, int endOffset) {
        // Looks at the two bytes just before endOffset, which must be at least 2.
        return ((buffer[endOffset - 2] == (byte)2) && (buffer[endOffset - 1] == (byte)0xFF));
	}
	
	
	public void setConnection(IRISConnection conn) {
		this.connection = conn;
	}

	public boolean isHeaderInitiatedFromIRIS() {
		return isHeaderInitiatedFromIRIS(this.wire.Header);
	}
	
	public boolean isHeaderInitiatedFromIRIS(MessageHeader header) {
		//If error = 0 that is from IRIS
		//Otherwise check if the message number is even or odd and determine if it is from serve or client
		if(header.getError() == 0) {
			return true;
		}
		else {
			// On an error, an even count means the server started the message and an odd count
			// means the client did.
			return (header.getCount() % 2) == 0;
		}
	}
	
	public String getServerLocale() {
		return connection.getServerLocale();
	}
}
