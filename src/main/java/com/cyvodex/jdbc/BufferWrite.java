package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds one outgoing message in m_aData: a 14-byte header followed by the body, with m_iOffset
 * marking the end of what has been written.
 */
public class BufferWrite
extends ListWriter
{

    private static final int STREAM_BUF_SIZE = 32 * 1024;
    private static final int maxBufferSize = 65536;         // largest part flushed by one continuation message
    private static int CHUNKSIZE = 256;

    private int maxFieldSize = 0;


    public BufferWrite (String locale)
    {
        // The extra 14 bytes hold the message header, so CHUNKSIZE bytes of body fit before the
        // buffer has to grow.
        super (CHUNKSIZE+14, locale);
        clearList();
    }


    /**
     * Specifies in how many bytes of local list memory should be initially allocated.
     * The certain memory will be allocated for a list.
     *
     * @param nLen The number of bytes the allocated memory must be. The allocated
     *             memory might be longer.
     */
    public BufferWrite (int nLen, String locale)
    {
        super(nLen + 14, locale);
    }



    public void clearList()
    {
        // Body data always starts right after the 14-byte header, so an empty list has offset 14.
        m_iOffset          = 14;
        m_lastReadOffset   = 14;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        setLocale(info.serverLocale);
        m_isUnicodeServer = info.isUnicodeServer;
    }
    

    /**
     * Writes prepared message to output stream
     * @param out output stream to write to
     * @param count number of rows in message
     * @exception java.io.IOException
     */
    void dumpData (java.io.OutputStream out, int count, LogFileStream logFile)
        throws java.io.IOException
    {
        dumpData(out, count, m_iOffset, logFile);
    }



    /**
     * Writes prepared message to output stream
     * @param out output stream to write to
     * @param count number of rows in message
     * @param length number of bytes form buffer to write
     * @exception java.io.IOException
     */
    void dumpData (java.io.OutputStream out, int count, int length, LogFileStream logFile)
        throws java.io.IOException
    {

        // The stored length leaves out the header; for example, length 114 gives a message length
        // of 100.
        MessageHeader.setCount(m_aData, count);
        MessageHeader.setMessageLength(m_aData, length - 14);

        // Header and body go out in one write and are flushed so the server receives the whole
        // message.
        out.write( m_aData, 0, length );
        out.flush();

        if (logFile != null)
            logFile.dump(m_aData, 0, length, 1, null);
    }



    public void writeHeader (int statementID, byte [] type)
    {
        MessageHeader.setStatementID(m_aData, statementID);
        MessageHeader.setMsgType( m_aData, type );

        // Starting a header resets the body, so anything written before this is dropped.
        m_iOffset = 14;
    }



    public void writeHeader(byte [] type)
    {
        writeHeader(0, type);
    }



    /******************* Setting by type data in the array *********************/

    void set2ByteInt (int data)
    {
        stuffRawInt(m_iOffset, data, 2);
        m_iOffset += 2;
    }



    void setRawBytes (byte[] b)
    {
        checkBufferSize(b.length);
        System.arraycopy(b, 0, m_aData, m_iOffset, b.length);
        m_iOffset += b.length;
    }



    /**
     * Writes row cnt of a parameter, choosing the conversion by par.type and checking against
     * par.minVal and par.maxVal.
     */
    void setParameter(Parameter par, int cnt) throws SQLException {
        Object value = null;
        try {
            value = par.values.get(cnt);
            // Most labels are java.sql.Types codes; 1091, 1092 and 1093 are written as date, time
            // and posix values.
            switch (par.type) {
                case 1:
                case 12:
                case -9:
                case -15:
                    setString(value, par.precision, (Long)par.minVal, par.truncate);
                    break;
                case -11:
                    setGUID(value);
                    break;
                case 2:
                case 7:
                    setBigDecimal(value, (Integer)par.extras.get(cnt), (BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale);
                    break;
                case -7:
                    setBit(value);
                    break;
                case -5:
                    setLong(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case -3:
                    setBinary(value, par.precision, par.truncate);
                    break;
                case -6:
                    setByte(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case 5:
                    setShort(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case 4:
                    setInt(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case 8:
                case 6:
                    setDouble(value, (Double)par.minVal, (Double)par.maxVal);
                    break;
                case 91:
                case 1091:
                    setDateH(value, null, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case 92:
                case 1092:
                    setTimeH(value, (Calendar)par.extras.get(cnt), (BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale);
                    break;
                case 93:
                    setTimestamp(value, (Calendar)par.extras.get(cnt), (Timestamp)par.minVal, (Timestamp)par.maxVal, par.truncate);
                    break;
                case 1093:
                    setPosix(value, (Calendar)par.extras.get(cnt), (Long)par.minVal, (Long)par.maxVal, par.truncate);
                    break;
                default:
                    throw new SQLException("Unsupported parameter Type: " + par.type);
            }
        }
        catch (SQLValidationException ex) {
            // Adds the parameter name so the error identifies which parameter failed validation.
            ex.parName = par.name;
            throw ex;
        }
    }

    /**
     * Dispatches first on the class of the value and then on the column type; anything else goes
     * to setObject.
     */
    void setParameter(Object value, int paramType)
    throws SQLException
    {
        if( value instanceof java.sql.Date ) {
            if( 1091 == paramType ) {
                setH((java.sql.Date)value);
            }
            else if( 1093 == paramType ) {
                setPosix((java.sql.Date)value);
            }
            else if( 92 == paramType || 1092 == paramType ) {
                // A Date value cannot be written to a time column.
                throw new SQLException("Invalid column type", "17004", 17004);
            }
            else {
                set((java.sql.Date)value);
            }
        }
        else if( value instanceof java.sql.Time ) {
            if( 1092 == paramType ) {
                setH((java.sql.Time)value);
            }
            else if( 1093 == paramType ) {
                setPosix((java.sql.Time)value);
            }
            else if( 91 == paramType || 1091 == paramType ) {
                // A Time value cannot be written to a date column.
                throw new SQLException("Invalid column type", "17004", 17004);
            }
            else {
                set((java.sql.Time)value);
            }
        }
        else if( value instanceof java.sql.Timestamp ) {
            if( 1093 == paramType ) { // posix
                setPosix((Timestamp)value);
            }
            else if( 1091 == paramType ) {
                // The Date keeps the timestamp's millisecond instant; only the target format
                // changes.
                Date date = new java.sql.Date(((Timestamp)value).getTime());
                setH(date);
            }
            else if( 1092 == paramType ) {
                Time time = new java.sql.Time(((Timestamp)value).getTime());
                setH(time);
            }
            else {
                set((java.sql.Timestamp)value);
            }
        }
        // Support writing date, time and timestamp strings to date, time and posix columns
        else if( value instanceof java.lang.String ) {
            try {
                if( 1091 == paramType) { // date
                    // Date strings must match yyyy-MM-dd and time strings must match HH:mm:ss.
                    TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
                    java.util.Date d = dateFormat.parse((String)value);
                    setH( new java.sql.Date(d.getTime()));
                }
                else if( 1092 == paramType) { // time
                    TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("HH:mm:ss");
                    java.util.Date d = dateFormat.parse((String)value);
                    Time t = new java.sql.Time(d.getTime());
                    // Text after the first '.' is passed on as fractional seconds; a '.' at index
                    // 0 is not treated as a fraction.
                    int iFraction = ((String)value).indexOf('.');
                    if (iFraction > 0) {
                        // if time string has fractional seconds, save them if possible
                        setH(t, ((String)value).substring(iFraction + 1), null);
                    }
                    else {
                        setH(t);
                    }
                }
                else if( 1093 == paramType ) { // posix
                    try {
                        // Uses the default zone's raw offset, so daylight saving is not applied.
                        java.sql.Timestamp tx = ValidateNFormat.parseTimestampStringToTimestamp((String)value,TimeZone.getDefault().getRawOffset(),null);
                        setPosix(tx);
                    } catch( Exception ex ) {
                        set((String)value);  // not a timestamp string, send it as it is
                    }
                }
                else {
                    setObject(value);
                }
            }
            catch (ParseException e) {
                if( 1091 == paramType) { // date
                    throw new SQLException("Invalid Date", "22008", 22008);
                }
                else if( 1092 == paramType) { // time
                    throw new SQLException("Invalid Time", "22008", 22008);
                }
                else if( 1093 == paramType ) { // posix
                    throw new SQLException("Invalid Timestamp", "22008", 22008);
                }
                e.printStackTrace();
            }
        }
        else {
            setObject(value);
        }
    }
    

    /**
     * extra is a Calendar for date, time and posix columns, where values other than dates, times
     * and timestamps go to setParameter(Object, int); other types pass it on to
     * setParameter(Object, Object).
     */
    public void setParameter(Object value, Object extra, int paramType)
        throws SQLException
    {
        if( null == value )
            setNull();
        else if (1091 == paramType || 1092 == paramType || 1093 == paramType) {
            if (value instanceof java.sql.Date) {
                if( 1091 == paramType)
                {
                    setH( (java.sql.Date)value, (java.util.Calendar)extra);
                }
                else if( 1093 == paramType ) { // posix
                    setPosix( (java.sql.Date)value, (java.util.Calendar)extra);
                }
                else if( 92 == paramType || 1092 == paramType) { //time
                    throw new SQLException("Invalid column type", "17004", 17004);
                }
                else
                    set( (java.sql.Date)value, (java.util.Calendar)extra);
            }
            else if (value instanceof java.sql.Time) {
                if( 1092 == paramType ) // time
                {
                    
                    // Timestamp.toString always includes a fraction, for example "1970-01-01
                    // 10:00:00.0", so the digits after '.' carry the milliseconds.
                    String sTemp = new Timestamp(((Time) value).getTime()).toString();
                    int iFraction = sTemp.indexOf('.');
                    if(iFraction > 0)
                    {
                        String sFraction = sTemp.substring(iFraction+1);
                        if(Integer.parseInt(sFraction) > 0)
                        {
                            setH( new java.sql.Time( ((Time)value).getTime() ), sFraction, (java.util.Calendar)extra);
                        }
                        else
                        {
                            setH( new java.sql.Time( ((Time)value).getTime() ), sFraction, (java.util.Calendar)extra);
                        }
                    }
                    else
                    {
                        setH( new java.sql.Time( ((Time)value).getTime() ), (java.util.Calendar)extra);
                    }
                }
                
                else if( 1093 == paramType ) { // posix
                    setPosix( (java.sql.Time)value, (java.util.Calendar)extra);
                }
                else if ( 91 == paramType || 1091 == paramType ) { //date
                    throw new SQLException("Invalid column type", "17004", 17004);
                }
                else
                    set( (java.sql.Time)value, (java.util.Calendar)extra);
            }
            else if( value instanceof java.sql.Timestamp ) {
                if( 1093 == paramType ) { // posix
                    setPosix( (java.sql.Timestamp)value, (java.util.Calendar)extra);
                }
                else if( 1091 == paramType ) { // date
                    Date date = new java.sql.Date(((Timestamp)value).getTime());
                    setH( date, (java.util.Calendar)extra);
                }
                else if( 1092 == paramType ) { //time
                    int iFraction = ((Timestamp)value).toString().indexOf('.');
                    if(iFraction > 0)
                    {
                        setH( new Time(((Timestamp)value).getTime()),  ((Timestamp)value).toString().substring(iFraction+1), (java.util.Calendar)extra);
                    }
                    else
                    {
                        setH( new java.sql.Time( ((Timestamp)value).getTime() ), (java.util.Calendar)extra);
                    }
                }
                else
                    set( (Timestamp)value );

            }
            else
                setParameter(value, paramType);
        }
        else {
            // For timestamp columns (93), Time and Date values become a Timestamp at the same
            // millisecond instant.
            if (93 == paramType) {
                if( value instanceof java.sql.Time ) {
                    value = new Timestamp(((Time)value).getTime());
                }
                else if (value instanceof java.sql.Date) {
                    value = new Timestamp(((Date)value).getTime());
                }
            }
            setParameter(value, extra);
        }
    }



    /**
     * A null value writes a null whatever extra is. An Integer extra is the scale, and digits
     * beyond it are truncated toward zero: 1.239 becomes 1.23 and -1.239 becomes -1.23.
     */
    public void setParameter(Object value, Object extra)
        throws SQLException
    {
        if( null == value )
            setNull();
        else if( value instanceof java.sql.Date )
            set( (java.sql.Date)value, (java.util.Calendar)extra);
        else if( value instanceof java.sql.Time )
            set( (java.sql.Time)value, (java.util.Calendar)extra);
        else if( value instanceof java.sql.Timestamp )
            set( (Timestamp)value, (java.util.Calendar)extra);
        else if( extra instanceof Integer )
            if (value instanceof Number)
                set(new java.math.BigDecimal(value.toString()).setScale(((Integer)extra).intValue(), RoundingMode.DOWN));
            else if (value instanceof String)
                set(new java.math.BigDecimal(value.toString()).setScale(((Integer)extra).intValue(), RoundingMode.DOWN));
            else
                throw new SQLException("Type out of range", "S1003");
        else
            throw new SQLException("Type out of range " + value.getClass().getName() + " " + extra.getClass().getName(), "S1003");
    }


    // Breaks up text to chunks automatically
    public void setSQLText(String sqlText) throws SQLException
    {
        // Non-empty text is sent as a chunk count followed by chunks of at most 31904 characters.
        // Empty text is sent as a single empty string with no count.
        int chunksize = 31904;
        int len = sqlText.length();

        if (len == 0) {
            set(sqlText);
            return;
        }

        int bindex = 0;
        // This is ceiling division: 70000 characters give 3 chunks of 31904, 31904 and 6192.
        int chunknum = ((len % chunksize) != 0) ? (len/chunksize+1) : (len/chunksize);

        set(chunknum);

        for (int i = 1; i <= chunknum; i++) {
            int eindex = bindex + chunksize;
            eindex = (eindex > len) ? len : eindex;
            set(sqlText.substring(bindex,eindex));
            bindex = eindex;
        }
    }



    /**
     * Sends the first flushBufferSize bytes, header included, as a continuation message and moves
     * the rest to just after the header. A messageCount of -1 means the count is taken from the
     * connection.
     */
    int sendContinuationMsg(OutputStream outputStream, IRISConnection connection, int messageCount, int flushBufferSize)
      throws SQLException
    {
        try {
            if( messageCount == -1 )
                messageCount = connection.messageCount.getCount();

            int carryover = m_iOffset - flushBufferSize;
            // The statement id is the 4 bytes at offset 8; the high bit is masked off so the id
            // can be restored unflagged.
            int id = BufferUtils.get4ByteIntRaw(m_aData, 8) & 0x7FFFFFFF;

            // Flag the id as a continuation while the flushed part is sent
            MessageHeader.setStatementID(m_aData, id | 0x80000000);
            dumpData(outputStream, messageCount, flushBufferSize, connection.logFile);

            if (carryover > 0)
                System.arraycopy(m_aData, flushBufferSize, m_aData, 14, carryover);

            // For example, offset 70000 with a flush of 65536 carries over 4464 bytes, and the new
            // offset is 4478.
            m_iOffset = carryover + 14;

            // Restore the unflagged id for the data carried over
            MessageHeader.setStatementID(m_aData, id);
            
            return messageCount;
        } catch(Exception e) {
            throw new SQLException("Error writing parameters " + e.getMessage());
        }
    }
    
    
    
    /**
     * The size check runs before the value is written, so the buffer can grow past 32768 until the
     * next call flushes it.
     */
    public int setParameter(OutputStream outputStream, IRISConnection connection, int messageCount, Object value, int paramType)
      throws SQLException
    {
        // If the current buffer is larger than 32k, send up to 64k of it as a continuation message
        // and move the rest of the buffer to its beginning.
        if (m_iOffset > 32768) {
            int flushBufferSize = m_iOffset;
            if (m_iOffset > maxBufferSize)
                flushBufferSize = maxBufferSize;
            
            messageCount = sendContinuationMsg(outputStream, connection, messageCount, flushBufferSize);
        }
        
        // Write the parameter value into the buffer
        setParameter(value, paramType);

        return messageCount;
    }



    /**
     * Sets the maximum field size
     * @param max maximum valuse of the field
     */
    void setMaxFieldSize(int max)
    {
        maxFieldSize = max;
    }



    int getMaxFieldSize()
    {
        return maxFieldSize;
    }



    /**
     * This methods sets at offset 14 where real message starts length of the batch
     * @param count Length of the batch element or -1
     */
    void writeBatchCount(int count)
    {
        // For -1 the 4-byte count slot is reserved by advancing the offset. Any other count
        // overwrites the slot at 14 without moving the offset.
        if (count == -1)
            m_iOffset = m_iOffset + 4;
            
        stuffRawInt(14, count, 4);
    }



    int getBufferOffset() { return m_iOffset; }
    void setBufferOffset(int offset) { m_iOffset = offset; }



    /**
     * This method adds space for client to server header and resets it
     */

    void reserveHeader()
    {
        // Makes room for the header even on a buffer that has not been started, then zeroes all 14
        // header bytes.
        if (m_iOffset < 14)
            checkBufferSize(14);

        m_aData[0]  = 0;
        m_aData[1]  = 0;
        m_aData[2]  = 0;
        m_aData[3]  = 0;
        m_aData[4]  = 0;
        m_aData[5]  = 0;
        m_aData[6]  = 0;
        m_aData[7]  = 0;
        m_aData[8]  = 0;
        m_aData[9]  = 0;
        m_aData[10] = 0;
        m_aData[11] = 0;
        m_aData[12] = 0;
        m_aData[13] = 0;

        m_iOffset = 14;
    }

    
    public void resetHeader()
    {
        m_iOffset = 14;
    }
    
    

    /** Writes message length, statement id and message type into the header
     * @param statementID id of a statement to write
     * @param type Message type
     * @param setContinuation whether the statement id is flagged as a continuation
     */
    void writeContinuationHeader(int statementID, byte[] type, boolean setContinuation)
    {
        // The length leaves out the 14 header bytes.
        MessageHeader.setMessageLength( m_aData, m_iOffset-14 );

        if (setContinuation)
            MessageHeader.setStatementID(m_aData, statementID | 0x80000000);
        else
            MessageHeader.setStatementID(m_aData, statementID);

        MessageHeader.setMsgType(m_aData, type);
    }


            

    /**
     * This method reads stream and placed data into buffer. If streamType is characters
     * then 32k buffer is used and data read is converted to UTF8. Otherwise data is
     * read directly into the buffer
     * @param in stream to read from
     * @param streamType Type of the stream (0 characters, 1 binary)
     * @param data where to store data
     * @param len number of characters or bytes to read
     * @param offset position in data where writing starts
     * @param lengthOffset position in data for the character count, or negative for none
     * @param serverLocale locale used for character conversion
     * @return total number bytes written into data
     * @throws IOException indicates IOException occurred in the stream
     */
    public static int writeStream(InputStream in, int streamType, int sqlType, byte[] data, int len, int offset, int lengthOffset, String serverLocale)
      throws IOException
    {
        // charsRead is the source count stored in the length slot; bytesWritten is the number of
        // encoded bytes returned.
        int charsRead = 0;
        int bytesWritten = 0;

        if (streamType == 0) {
            // Keeps one byte spare at the end of data.
            int maxlen = (data.length - offset) - 1;

            byte[] buffer = new byte[STREAM_BUF_SIZE];
            while( len > charsRead ) {
                int chunk = (len - charsRead > STREAM_BUF_SIZE) ?
                                STREAM_BUF_SIZE : (len - charsRead);

                chunk = in.read(buffer, 0, chunk);
                if (chunk == -1)
                    break;

                // convert data to UTF8
                boolean resizeRequired = false;
                for (int i=0; i < chunk; i++) {
                    // A result of 0 means the converted byte did not fit in the remaining space.
                    int utf8bytes = ListUtil.getUTF8FromAscii( buffer, i, data, (offset+bytesWritten), maxlen - bytesWritten, serverLocale);
                    if( utf8bytes == 0 ) {
                        resizeRequired = true;
                        break;
                    }

                    charsRead++;
                    bytesWritten += utf8bytes;
                }

                // Stop when the destination buffer is full and return the data written so far
                if( resizeRequired )
                    break;
            }
        }
        else if (streamType == 1) {
             int bytes=0;
             while( len > bytesWritten ) {
                // read may return fewer bytes than asked for, so the loop runs until len bytes are
                // read or the stream ends.
                bytes = in.read(data, (offset+bytesWritten), len - bytesWritten);
                if (bytes == -1)
                  break;
    
                bytesWritten += bytes;
            }
            // For binary data the stored count equals the byte count.
            charsRead = bytesWritten;
        }
        else {
            throw new IOException("Unsupported Stream type: " + streamType);
        }

        if( lengthOffset >= 0 ) // some types of stream input does not need size stored here
            DBList.stuffRawInt(data, lengthOffset, charsRead, 4);

        return bytesWritten;
    }



    /** Reads bytes specified in parameters from the stream, converts them into UTF8
     * if needed and places then into LocalList
     * @throws SQLException if reading the stream fails
     */
    public void writeInputStream(InputStream in, int len, int streamType, int sqlType)
      throws SQLException
    { 
      try{
        int originalOffset = m_iOffset;

        // Character data reserves two bytes per character.
        int needed = (streamType==0) ? len*2 : len;
        checkBufferSize( needed );

        // If server is Unicode, then this encoding does not matter anyway
        String locale = (m_isUnicodeServer) ? null : getLocale();
        // The 4 bytes at originalOffset receive the character count from writeStream.
        m_iOffset += 4;
        int bytes = writeStream(in, streamType, sqlType, m_aData, len, m_iOffset, originalOffset, locale);
        m_iOffset += bytes;
      }
      catch(IOException e) {
         throw new SQLException("Error writing stream: " + e.getMessage());
     }
    }



    /** Reads chars specified in parameters from the stream, converts them into UTF8
     * if needed and places then into LocalList
     * @throws SQLException if reading the stream fails or the buffer is too small
     */
    void writeReader(Reader reader, int len)
        throws SQLException
    {
        // Keeps the position of the 4-byte count, which is filled in once the reader is drained.
        int startOffset = m_iOffset;
        m_iOffset += 4;
        try {
            int chars = 0;

            // If we are unicode we need to make sure we leave enough room to handle up to 
            // a 3 byte character
            int needed = (m_isUnicodeServer) ? len * 3 : len * 2;
            checkBufferSize( needed );

            char[] buffer = new char[32768];
            while (len>0) {
                int charsread = (len > 32768) ? 32768 : len;
                charsread = reader.read(buffer, 0, charsread);
                if (charsread == -1)
                    break;
    
                chars += charsread;
                len -= charsread;
    
                for (int i=0; i < charsread; i++) {
                    // A result of 0 or less means the character's UTF-8 bytes did not fit, and the
                    // write fails.
                    int n = ListUtil.getUTFBytes(buffer[i], m_aData, m_iOffset, m_aData.length-m_iOffset);
                    m_iOffset += n;
    
                    if( n <= 0 )
                        throw new SQLException("Buffer length is not enough", "S1000");
                }
            }
            // Stores the number of characters read, which is fewer than len if the reader ended
            // early.
            DBList.stuffRawInt(m_aData, startOffset, chars, 4 );
        }
        catch( java.io.IOException e ) {
            throw new SQLException("Error writing stream: " + e.getMessage());
        }
    }



    public String toString()
    {
        byte[] buffer = new byte[ m_iOffset-14 ];
        System.arraycopy(m_aData, 14, buffer, 0, m_iOffset-14);
        return "Header +" + DBList.toString(m_aData, m_iOffset, null);
    }
    

    public void writeHeaderSYSIO(int statementID, long type )
    {
        // The type is offset by 49728 and written as a 2-byte little-endian value; for example,
        // type 1 is written as 49729.
        ByteBuffer shiftedType = ByteBuffer.allocate(2);
        shiftedType.order(ByteOrder.LITTLE_ENDIAN);
        shiftedType.putShort((short)(type+49728));
        writeHeader( statementID, shiftedType.array());
    }

    
    public void writeHeaderSYSIO(long type)
    {
        writeHeaderSYSIO(0, type);
    }

}
