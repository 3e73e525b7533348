package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Writes values into a growable byte buffer in list format.
 */
public class ListWriter
{
    // Hardcoded to 256, not changeable by calling programs
    private static int CHUNKSIZE = 256;
    /**
     *  @exclude
     */
    static final int LARGE_INITIAL_SIZE = 100000;
    private int m_BucketSize = 1024;  //Internal only, hardcoded

    byte[] m_aData;
    /**
     * Write position and logical length: bytes [0, m_iOffset) hold encoded items, and the getters
     * below read from it and advance it, so writing and reading share this cursor.
     */
    int m_iOffset = 0;
    /**
     * Separate read cursor used only by getBytes and atEnd; clearList resets it, while reset() and
     * setList leave it alone.
     */
    protected int  m_lastReadOffset = 0;
    /**
     * Null locale is passed through to DBList string encoding and decoding as is; the date and
     * time setters pass null regardless of this field.
     */
    private String m_locale = null;
     /**
     * Set true if the external server is a Unicode server.
     *  @exclude
     */
    boolean m_isUnicodeServer = true;

    /**
     * @exclude
     */
    public static ListWriter createListWriter() {
        return new ListWriter();
    }
    
    /**
     * @exclude
     */
	public ListWriter()
    {
        // Starts at CHUNKSIZE (256) bytes; growBuffer enlarges on demand, so this only sets the
        // first allocation.
        m_aData = new byte[CHUNKSIZE];
        m_iOffset = 0;
        m_locale = null;
    }


    /** Creates a new instance of ListWriter */
    /**
     * @exclude
     */
	public ListWriter( String locale )
    {
        m_aData = new byte[CHUNKSIZE];
        m_iOffset = 0;
        m_locale = locale;
    }

    /** Creates a new instance of ListWriter with specific buffer
     * size (nLen) as the initial requested buffer size.
     * Useful when you know final list size.
     * @exclude
     */
    public ListWriter( int nLen, String locale )
    {
        // nLen is used as given with no minimum; a size of 0 is legal because checkBufferSize
        // grows the array before the first write.
        m_aData = new byte[nLen];
        m_iOffset = 0;
        m_locale = locale;
    }

    /**
     * @exclude
     */
    public byte[] getBuffer()
    {
        // Returns the live backing array, which is usually longer than getLength(); only bytes
        // below getLength() are meaningful, and the array is replaced whenever the buffer grows.
        return m_aData;
    }

   /**
     * @exclude
     */
    public void clearList() {
        // Only the cursors are rewound; old bytes stay in the array and are overwritten by later
        // writes.
        m_iOffset = 0;
        m_lastReadOffset = 0;
    }

    /**
     * @exclude
     */
    public int  getLength()
    {
        return m_iOffset;
    }

    /**
     * @exclude
     */
    void setLocale( String locale ) {
        m_locale = locale;
    }

    /**
     * @exclude
     */
    String getLocale() {
        return m_locale;
    }

    /**
     * Trim the current array to the current size.
     * @exclude
     */
    public ListWriter trim( )
    {
        // Shrinks capacity to exactly m_iOffset, so the next write of any size forces growBuffer
        // to reallocate.
        m_aData = BufferUtils.copyByteArray(m_aData, 0,m_iOffset);
        return this;
    }

    /**
     * Checks to see if m_aData can handle the size needed.
     * @exclude
     */
    void checkBufferSize( int additional )
    {
        // Compares against capacity, not length, so a call with additional 0 or less never
        // reallocates; every setter must call this (or size the buffer) before writing bytes.
        if (m_iOffset + additional > m_aData.length) {
            growBuffer(m_iOffset + additional);
        }
    }
    /**
     * @param needed At least the integer number of bytes desired for
     * the buffer size.
     * Makes sure the buffer is at least this size.
     * @exclude
     */
    void ensureBufferSize( int needed )
    {
        // Unlike checkBufferSize this takes an absolute size, for writes at an explicit offset
        // rather than at m_iOffset.
        if (needed > m_aData.length) {
            growBuffer(needed);
        }
    }
    /**
     * @param list List whose data is appended
     * @exclude
     */
    public void append(ListWriter list) throws SQLException {
        // Copies only the other list's used bytes [0, m_iOffset); no item header is added, so the
        // bytes merge into this list's item sequence.
        int len = list.m_iOffset;
        checkBufferSize( len );
        System.arraycopy( list.m_aData,0, m_aData, m_iOffset,  len);
        m_iOffset += len;
    }

    /**
     * @exclude
     */
    public void append(byte b[], int len, int offset) throws SQLException{
        // Parameter order is (array, length, offset), not the usual (array, offset, length);
        // swapping them copies the wrong range.
        checkBufferSize(len);
        System.arraycopy(b, offset, m_aData, m_iOffset,  len);
        m_iOffset += len;
    }

    /**
     * @exclude
     */
    public void append(byte b[], int len) throws SQLException{
        append(b, len, 0);
    }

    /**
     * @exclude
     */
    public void append(byte b[]) throws SQLException{
        // A null array throws NullPointerException here rather than writing a null item.
        append(b, b.length, 0);
    }

    /**
     * int arg needed is actually the int which represents
     * the total size m_aData needs to be.
     * @exclude
     */
    private void growBuffer( int needed )
    {
        //Scale how much space we are allocating up to cover variance
        needed = (needed + (needed >> 4)); //+= 6.25%
        //Round up to a multiple of the bucket size
        needed = needed + m_BucketSize - 1 & ~(m_BucketSize - 1) ;
        //Make the next buffer step size bigger
        m_BucketSize *= 2 ;
        // The int arithmetic above wraps negative near 2 GB, so a negative size means the row
        // cannot be held in one array.
        if (needed < 0) {
            throw new RuntimeException("Exceeded maximum amount of memory that can be allocated for a given row.");
        }
        byte[] a = new byte[needed];
        // Only the used prefix is copied; anything beyond m_iOffset in the old array is dropped.
        System.arraycopy( m_aData, 0, a, 0, m_iOffset );
        m_aData = a;
    }

    /**
     * @exclude
     */
    public void setList( byte[] byteArray )
    {
        if (null == byteArray) {
            // A null argument appends a null item to the current buffer instead of replacing it.
            setNull();
            return;
        }
        // Adopts the caller's array without copying and rewinds to 0, so the next setter
        // overwrites it from the start while the caller still holds the same array.
        m_aData = byteArray;
        m_iOffset = 0;
    }
    
    /**
     * @return Returns a byte array containing the data.
     * @exclude
     */
      public byte[] getData()
    {
        // Returns a new copy of exactly the used bytes, unlike getBuffer.
        byte[] b = new byte[m_iOffset];
        for ( int i=0; i<m_iOffset; i++ ) {
            b[i] = m_aData[i];
        }
        return b;
    }

    /**
     * @exclude
     */
    void reset() 
    {
        // Unlike clearList, leaves m_lastReadOffset as it was.
        m_iOffset = 0;
    }

    /**
     * @exclude
     */
    int getInt() throws SQLException
    {
        // Reads at m_iOffset and moves it past the element, so these getters use the write cursor
        // and must not be mixed with pending writes.
        ListItem it = new ListItem(m_aData);
        m_iOffset = DBList.getListElement(m_iOffset, it);
        return DBList.getInt(it);
    }

    /**
     * @exclude
     */
    String getString() throws SQLException
    {
        ListItem it = new ListItem(m_aData);
        m_iOffset = DBList.getListElement(m_iOffset, it);
        return DBList.getString(it, m_locale);
    }

    /**
     * @exclude
     */
    public void setNull()
    {
        checkBufferSize( 2 );
        // Two-byte null item: the first byte 2 is the item length, the second byte 1 is the type
        // that marks it null.
        m_aData[m_iOffset++] = (byte)2;
        m_aData[m_iOffset++] = (byte)1;
    }

    /**
     * @exclude
     */
    void setFINull()
    {
        checkBufferSize( 1 );
        // Single-byte form used by the validated setters (setBigDecimal, setInt, ...) for null; it
        // is shorter than the item setNull writes, so the two null forms are not interchangeable.
        m_aData[m_iOffset++] = (byte)1;
    }
    
    /**
     * @exclude
     */
    public void set(int i) throws SQLException
    {
        // 6 bytes is the worst case reserved for an encoded int item; DBList.setInt returns the
        // position after the item.
        checkBufferSize( 6 );
        m_iOffset = DBList.setInt(m_aData, m_iOffset, i);
    }
        
    /**
     * @exclude
     */
    public void set(Integer value) throws SQLException
    {
        if ( value == null ) {
            setNull();
        } else {
            set( value.intValue());
        }
    }

    /**
     * @exclude
     */
    public void set(Short i) throws SQLException
    {
        if ( i == null ) {
            setNull();
        } else {
            set( i.intValue() );
        }
    }

    /**
     * @exclude
     */
    public void set(short i) throws SQLException
    {
        checkBufferSize( 6 );
        m_iOffset = DBList.setInt( m_aData, m_iOffset, (int)i);
    }

    /**
     * @exclude
     */
    public final void set(Byte value) throws SQLException
    {
        if ( null == value ) {
            this.setNull();
        } else {
            // Byte is widened to short and encoded as an int; no separate byte form is written.
            this.set( value.shortValue() );
        }
    }

    /**
     * @exclude
     */
    public void set(String s) throws SQLException {
        if (s == null) {
            setNull();
            return;
        }
        // Reserves two bytes per char so the worst case, a wide (16-bit) string, fits; an empty
        // string still reserves one data byte, e.g. "abc" reserves 6 + 1 + 1 = 8.
        int aw = s.length() * 2;
        if (0 == aw) {
            aw = 1;
        }
        // The extra 1 covers the type byte that follows the length prefix.
        checkBufferSize( aw + getBytesForLength(aw) + 1);
        m_iOffset = DBList.setString(m_aData, m_iOffset, s, m_locale, m_isUnicodeServer);
    }

    /**
     * @exclude
     */
    public void setOref(String s, String locale, boolean isUnicodeServer) throws SQLException {
        // Same reservation as set(String); s must not be null, because s.length() is called before
        // any check.
        int aw = s.length() * 2;
        if (0 == aw) {
            aw = 1;
        }
        checkBufferSize( aw + getBytesForLength(aw) + 1);
        m_iOffset = DBList.setOref(m_aData, m_iOffset, s, locale, isUnicodeServer );
    }

    /**
     * @exclude
     */
    public void set(long l) throws SQLException
    {
        // 10 bytes covers the largest long or double item written by DBList.
        checkBufferSize( 10 );
        m_iOffset = DBList.setLong( m_aData, m_iOffset, l);
    }

    /**
     * @exclude
     */
    public void set(Long l) throws SQLException
    {
        if ( null == l ) {
            this.setNull();
        } else {
            this.set( l.longValue() );
        }
    }

    /**
     * @exclude
     */
    public void set(double d) throws SQLException
    {
        checkBufferSize( 10 );
        m_iOffset = DBList.setDouble(m_aData, m_iOffset, d);
    }
    
    /**
     * @exclude
     */
    public void set(Double d) throws SQLException
    {
        if (d == null) {
            setNull();
            return;
        }
        set(d.doubleValue());
    }

    /**
     * @exclude
     */
    public void set(float f)  throws SQLException
    {
        double d;
        // Widens float to double, so the stored value is the exact binary float (0.1f becomes
        // 0.10000000149011612), not its decimal text.
        d = f;
        this.set(d);
    }
    
    /**
     * @exclude
     */
    public void set (byte[] b) throws SQLException
    {
        if (null == b) {
            this.setNull();
            return;
        } else {
            int l = b.length;
            // Reservation is data length + length prefix + type byte, e.g. 300 bytes gives 300 + 3
            // + 1 = 304.
            checkBufferSize( l + getBytesForLength(l) + 1);
            if (0 == l) {
                // An empty array is written as the empty-string item, not as null; getBytes maps
                // it back to a zero-length array.
                m_iOffset = DBList.stuffEmptyString(m_aData, m_iOffset);
            } else {
                m_iOffset = DBList.setByteArray(m_aData, m_iOffset, b, l);
            }
        }
    }

    /**
     * @exclude
     */
    void set( byte[] b, int byteArrayLen) throws SQLException
    {
        if ( null == b) {
            this.setNull();
            return;
        } else {
            int totalLen = byteArrayLen;
            // Only the first byteArrayLen bytes of b are written; callers must keep it within
            // b.length.
            checkBufferSize( totalLen + getBytesForLength(totalLen) + 1);
            if (0 == totalLen) {
                m_iOffset = DBList.stuffEmptyString(m_aData, m_iOffset);
            } else {
                m_iOffset = DBList.setByteArray(m_aData, m_iOffset, b, totalLen);
            }
        }
    }

    /**
     * @exclude
     */
    void set (byte[] b, int start, int length) throws SQLException
    {
        if (null == b) {
            this.setNull();
            return;
        } else {
            // Reserves for the slice length only; start + length must lie inside b.
            checkBufferSize( length + getBytesForLength(length) + 1);
            m_iOffset = DBList.appendByteArray(m_aData, m_iOffset, b, start, length);
        }
    }

    /**
     * @exclude
     */
    public void set(ListWriter list)
    {
        if (null == list) {
            this.setNull();
            return;
        }
        // The other list is embedded as one byte-array item; its own m_iOffset bytes plus up to 8
        // header bytes are reserved.
        checkBufferSize( list.m_iOffset + 8);
        m_iOffset = DBList.setByteArray(m_aData , m_iOffset , list.m_aData , list.m_iOffset);
    }

    /**
     * @exclude
     */
    void set(ListWriter list, boolean noHeader)
    {
        if (null == list) {
            this.setNull();
            return;
        }
        if (noHeader) {
            // Skip the first 14 bytes of the source list
            int lenBuff = list.m_iOffset - 14;
            // Here len counts the data only; getListSizeForLengthTypeData adds the type byte and
            // the length prefix.
            checkBufferSize(getListSizeForLengthTypeData( lenBuff));
            m_iOffset = DBList.setByteArray(m_aData , m_iOffset, list.m_aData, 14, lenBuff);
        } else {
          set(list);
        }
    }


    /**
     * @exclude
     */
    public void set(boolean booleanValue ) throws SQLException
    {
        // A boolean is written through DBList.setBoolean; 4 bytes is the reserved upper bound.
        checkBufferSize( 4 );
        m_iOffset = DBList.setBoolean(m_aData, m_iOffset, booleanValue);
    }

    /**
     * @exclude
     */
    public void set(BigInteger value) throws SQLException
    {
        // Reserves 11 bytes; larger encoded values rely on DBList, as this setter does not size by
        // value and has no null check.
        checkBufferSize( 11 );
        m_iOffset =  DBList.setBigInteger( m_aData, m_iOffset, value);
    }

     /**
     * @exclude
      */
    public void set(BigDecimal value) throws SQLException
    {
         checkBufferSize( 11 );
         m_iOffset = DBList.setBigDecimal( m_aData, m_iOffset, value);
    }

    /**
     * @exclude
     */
    public void set(Time value) throws SQLException
    {
        set(value, null);
    }
    
    /**
     * Set Time Binding Object using an explicit Calendar.
     * @param value Time value, which we use the String representation for.
     * @param calendar java.util.Calendar, or null to use the value's own string form.
    * @exclude
     */
    void set(Time value, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            setNull();
            return;
        } else {
            checkBufferSize( 10 );
            if (calendar == null) {
                // Without a calendar, Time.toString() is sent as an 8-bit string (HH:mm:ss) in the
                // JVM default zone, ignoring m_isUnicodeServer.
                m_iOffset = DBList.setString( m_aData,m_iOffset,value.toString(), null, false);
            } else {
                // TLSimpleDateFormat is built per call, so no formatter state is shared between
                // writers.
                TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("HH:mm:ss");
                dateFormat.setCalendar(calendar);
                // The calendar's zone decides the wall-clock time written; milliseconds are
                // dropped by the pattern.
                m_iOffset = DBList.setString( m_aData, m_iOffset,dateFormat.format(new java.util.Date(value.getTime())), null, false);
            }
        }
    }

    /**
     * @exclude
     */
    public void set(Date value) throws SQLException
    {
        if ( value == null) {
            this.setNull();
            return;
        }
        // java.util.Date is sent as Timestamp text, including the fractional part, e.g.
        // "2020-01-02 03:04:05.0", through set(String), which does reserve room.
        this.set(new Timestamp(value.getTime()).toString());
    }
    
    /**
     * @exclude
     */
    public void set(java.sql.Date value) throws SQLException
    {
        set(value, null);
    }

    /**
     * Set using Date Binding Object, explicit calendar version. Sends the date
     * as a yyyy-MM-dd string.
     * @param value java.sql.Date to be converted to a string.
     * @param calendar java.util.Calendar, or null to use the value's own string form.
     * @exclude
     */
    void set(java.sql.Date value, Calendar calendar) throws SQLException 
    {
        if (value == null) {
            this.setNull();
            return;
        } 
        // 30 bytes covers a yyyy-MM-dd string and its header.
        checkBufferSize( 30 );
        if (calendar == null) {
            m_iOffset = DBList.setString( m_aData, m_iOffset,value.toString(), null, false);
        } else {
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
            dateFormat.setCalendar(calendar);
            m_iOffset = DBList.setString( m_aData, m_iOffset, dateFormat.format(new Date(value.getTime())), null, false);
        }
    }

    /**
     * @exclude
     */
    public void set(Timestamp value) throws SQLException
    {
        set(value, null);
    }

    /**
     * Formats the timestamp as a string, using the calendar if given, and
     * sends it along as a string.
     * @param value java.sql.Timestamp to be converted to a string.
     * @param calendar java.util.Calendar, or null to use the value's own string form.
     * @exclude
     */
    void set(Timestamp value, Calendar calendar) throws SQLException 
    {
        if (value == null) {
            this.setNull();
            return;
        } 
        checkBufferSize( 32 );

        //If no calendar, just send strings along
        if (calendar == null) {
            // Without a calendar, the Timestamp text is passed through
            // ListUtil.canonizeTimestampString before it is sent.
            m_iOffset = DBList.setString( m_aData, m_iOffset, ListUtil.canonizeTimestampString( value.toString()), null, false);
        } else {
            TLSimpleDateFormat dateFormat;
            // The .SSS pattern is used only when nanos exist, so whole-second values carry no
            // fraction.
            if ( value.getNanos() > 0 )
            {
                dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            }
            else
            {
                dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            dateFormat.setCalendar(calendar);
            String sValue = dateFormat.format(value);
            if ( value.getNanos() > 0 )
            {
                // Keep the full fraction of the original value
                String sOriginalValue = value.toString();
                // Timestamp.toString() is longer than 23 chars only when the fraction has more
                // than 3 digits, e.g. "2020-01-02 03:04:05.123456" is 26; then the formatted
                // millis are replaced by the full original fraction so precision beyond millis is
                // kept.
                if ( sOriginalValue.length() > 23 )
                {
                    int i = sOriginalValue.indexOf('.');
                    String fraction = sOriginalValue.substring( i );
                    i = sValue.indexOf('.');
                    sValue = sValue.substring( 0, i );
                    sValue += fraction;
                }
            }
            m_iOffset = DBList.setString( m_aData, m_iOffset, sValue, null, false);
        }
    }

    /**
     * POSIX versions of Set()'s above.
     * @exclude
     */
    void setPosix(Time value) throws SQLException
    {
        setPosix(value, null);
    }
    
    /**
     * Format Time as a (INT64) Posix.
     * @param value java.sql.Time to be converted to (INT64) Posix
     * @param calendar java.util.Calendar.
     * @exclude
     */
    void setPosix(Time value, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            setNull();
            return;
        } 
        checkBufferSize( 10 );
        // Time is stored as a 64-bit POSIX value from PosixFromTime with zero nanos, so
        // sub-millisecond parts are not written.
        m_iOffset = DBList.setLong(m_aData, m_iOffset, ValidateNFormat.PosixFromTime(value.getTime(), 0, calendar));
    }
    
    /**
     * @exclude
     */
    void setPosix(java.sql.Date value) throws SQLException
    {
        setPosix(value, null);
    }
    
     /**
     * Set the Posix time using a Date Binding Object.
     * @param value java.sql.Date to be converted to (INT64) Posix
     * @param calendar java.util.Calendar.
     * @exclude
     */
    void setPosix(java.sql.Date value, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            setNull();
            return;
        } 
        checkBufferSize( 10) ;

        m_iOffset = DBList.setLong( m_aData, m_iOffset, ValidateNFormat.PosixFromTime(value.getTime(), 0, calendar));
    }

    /**
     * Static version. Places Posix number in to a given byte buffer
     * @param buffer buffer to append output to
     * @param offset to start buffer placement
     * @param value date converted and then set into POSIX.
     * @return next position in buffer.
     * @exclude
     */
    public static int setDatePosix(byte[] buffer, int offset, java.sql.Date value, Calendar calendar) throws SQLException
    {
        // Writes at the given offset with no capacity check; the caller must size buffer (10 bytes
        // is what the instance versions reserve).
        return DBList.setLong(buffer, offset, ValidateNFormat.PosixFromTime(value.getTime(),0, calendar));
    }
    /**
     * @exclude
     */
    void setPosix(Timestamp value) throws SQLException 
    {
        setPosix(value, null);
    }
    
    /**
     * Format TimeStamp as a (INT64) Posix.
     * @param value java.sql.Timestamp TimeStamp to be converted to (INT64) Posix
     * @param calendar java.util.Calendar.
     * @exclude
     */
    void setPosix(Timestamp value, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            setNull();
            return;
        } 
        checkBufferSize( 10 );
        // Unlike the Time and Date versions, the Timestamp path passes nanos through
        // PosixFromTimestamp.
        m_iOffset = DBList.setLong(m_aData, m_iOffset, ValidateNFormat.PosixFromTimestamp(value, calendar ));
    }
    
    /**
     * H versions of Set()'s above.
     * @exclude
     */
    public void setH(Time value) throws SQLException
    {   
        setH(value, null);
    }

    /**
     * Horolog Format Set (Times only) using Time Binding Object.
     * @param value java.sql.Time
     * @param calendar java.util.Calendar
     * @exclude
     */
    void setH(Time value, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            this.setNull();
            return;
        } 
        // Time becomes a BigDecimal from TimeHorologFromTime and is written through
        // set(BigDecimal), which reserves its own space.
        BigDecimal bdt = ValidateNFormat.TimeHorologFromTime(value, calendar);
        this.set(bdt);
    }

    /**
     * Horolog Format Set (Times) overload with a String containing the fraction part,
     * which is appended after a "." when it converts to a positive number.
     * @param value java.sql.Time
     * @param fractions java.lang.String fraction digits
     * @param calendar java.util.Calendar
     * @exclude
     */
    void setH(Time value, String fractions, Calendar calendar) throws SQLException 
    {
        if (null == value) {
            setNull();
            return;
        } 
        checkBufferSize(10);
        // fractions must be a parseable integer string; null or non-numeric text throws before
        // anything is written.
        String out = Integer.toString(ValidateNFormat.HorologFromTime(value.getTime(), calendar) );
        //If the fractions string converts to 0, toss it out as being surplus
        if (0 < Integer.valueOf(fractions)) {
            out += ".";
            out += fractions;
        }
        m_iOffset = DBList.setString(m_aData, m_iOffset, out, null, false);
    }

    /**
     * @exclude
     */
    public void setH(java.sql.Date value) throws SQLException
    {
        setH(value, null);
    }
    
    /**
     * Horolog Format Set (Dates only) bound type set.
     * @param value java.sql.Date
     * @param calendar java.util.Calendar
     * @exclude
     */
    void setH(java.sql.Date value, Calendar calendar) throws SQLException
    {
        if ((null == value)) {
            this.setNull();
            return;
        } 
        checkBufferSize( 10 );
        m_iOffset = DBList.setInt( m_aData, m_iOffset, ValidateNFormat.HorologFromDate(value.getTime(),calendar));
    }
    
    /**
     * @exclude
     */
    public void setUndefined()
    {
        // Reserves 32 bytes for the undefined marker item written by DBList.
        checkBufferSize(32);
        m_iOffset = DBList.setUndefined(m_aData , m_iOffset);
    }

    /**
     * Set method for types unknown until runtime.
     * @param value Object to set in the list
     * @exclude
     */
    public void setObject(Object value) throws SQLException
    {
        if ( value == null ){
            setNull();
            return;
        }
        // Branch order matters only for subtypes; java.sql.Date, Time and Timestamp are checked
        // before any java.util.Date, which is not listed here and so reaches the exception.
        if ( value instanceof String ) {
            this.set((String) value);
        } else if ( value instanceof Integer ) {
            this.set((Integer) value);
        } else if ( value instanceof Double ) {
            this.set((Double) value);
        } else if ( value instanceof Float ) {
            this.set((Float) value);
        } else if ( value instanceof byte[] ) {
            this.set((byte[]) value);
        } else if ( value instanceof char[] ) { // Pick up Varchar
            // char[] is sent as a string built from the array.
            this.set(new String((char[]) value));
        } else if ( value instanceof ListWriter ) {
            this.set((ListWriter) value);
        } else if ( value instanceof BigDecimal ) {
            this.set((BigDecimal) value);
        } else if ( value instanceof java.sql.Date ) {
            this.set((java.sql.Date) value);
        } else if ( value instanceof Time ) {
            this.set((Time) value);
        } else if ( value instanceof Timestamp ) {
            this.set((Timestamp) value);
        } else if ( value instanceof Long ) {
            this.set((Long) value);
        } else if ( value instanceof BigInteger ) {
            this.set((BigInteger) value);
        } else if ( value instanceof Byte ) {
            // Byte is widened to short first, so it is written as an integer item.
            this.set(((Byte) value).shortValue()); // To bigger bit depth
        } else if ( value instanceof Short ) {
            this.set((Short) value);
        } else if ( value instanceof Character ) {
            this.set(value.toString());
        } else if ( value instanceof Boolean ) {
            this.set(((Boolean)value).booleanValue());
        }
        else
        {
            // "S1003" is the SQLState attached to an unsupported type.
            throw new SQLException("Type out of range: " + value.getClass().getName(), "S1003");
        }

    }
    
    
    /**
     * Validates that Object value is a valid type for a Decimal. 
     * If a user presents a bad type, they will get a validation 
     * exception.
     *  
     * @param value Object to be validated as type acceptable for 
     * Decimal. Value will be coerced to BigDecimal via a 
     * hierarchy of conversion tests/types.
     * @param userScale Integer :If not null and less than scale, the value is truncated to it.
     * @param min BigDecimal :If null ignore, otherwise use as part of the bounds check.
     * @param max BigDecimal :If null ignore, otherwise use as part of the bounds check.
     * @param scale int :scale the value is rounded to otherwise.
     * @exception SQLException if object not valid for set type, or bounds fail.
     * @exclude
     */
    public void setBigDecimal( Object value, Integer userScale, BigDecimal min, BigDecimal max, int scale ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            BigDecimal bd;
            if ( value instanceof String ) {
                bd = new BigDecimal( (String)value );
            } else if ( value instanceof BigDecimal ) {
                bd = (BigDecimal)value;
            } else if ( value instanceof BigInteger ) {
                bd = new BigDecimal( (BigInteger)value );
            } else if ( value instanceof Double ) {
                // new BigDecimal(double) keeps the exact binary value, e.g. 0.1 becomes
                // 0.1000000000000000055511151231257827..., which is then rounded by the scale step
                // below.
                bd = new BigDecimal( ((Double)value).doubleValue() );
            } else if ( value instanceof Float ) {
                bd = new BigDecimal( ((Float)value).floatValue() );
            } else if ( value instanceof Long ) {
                bd = new BigDecimal( ((Long)value).longValue() );
            } else if ( value instanceof Integer ) {
                bd = new BigDecimal( ((Integer)value).intValue() );
            } else if ( value instanceof Byte ) {
                bd = new BigDecimal( ((Byte)value).byteValue() );
            } else if ( value instanceof Short ) {
                bd = new BigDecimal( ((Short)value).shortValue() );
            } else if ( value instanceof Boolean ) {
                if (((Boolean)value).booleanValue()) {
                    bd = new BigDecimal( 1 );
                } else {
                    bd = new BigDecimal( 0 );
                }
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for BigDecimal");
            }   
            // compareTo == 1 means min > bd; the bounds are checked on the unrounded value, so a
            // value that rounds into range can still be rejected.
            if ( min != null && min.compareTo( bd ) == 1 )
            {
                throw new SQLValidationException ("(BigDecimal: " + bd + ") < MIN (" + min + ")");
            }
            if ( max != null && max.compareTo( bd ) == -1 )
            {
                throw new SQLValidationException ("(BigDecimal: " + bd + ") > MAX (" + max + ")");
            }
            // A userScale at or above scale is ignored and the value is rounded half-up to scale,
            // e.g. 1.235 at scale 2 gives 1.24.
            if (userScale == null  || userScale.intValue() >= scale)
            {
                if (bd.scale() == scale)
                {
                    set(bd);
                }
                else
                {
                    set(bd.setScale(scale, BigDecimal.ROUND_HALF_UP));
                }
                
            }
            else
            {
                set(bd.setScale(userScale.intValue(), BigDecimal.ROUND_DOWN));
            }
        }
        catch (SQLValidationException e) {
            // Validation failures pass through unchanged; any other failure, such as
            // NumberFormatException from a bad string, is wrapped with the value's class name.
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type not valid for BigDecimal conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * Set a varbinary, from a byte array, a "0x" hex string or a plain string.
     * @exclude
     */
    public void setBinary(Object value, int precision, int truncate) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            byte[] bt = null;
            if ( value instanceof String ) {
                String stemp = (String)value;

                // Only a lowercase "0x" prefix selects hex; any other string is checked against
                // precision in characters and then sent as plain text, not as bytes.
                if (!stemp.startsWith("0x")) {
                    if (stemp.length() > precision) {
                        throw new SQLValidationException ("Truncation (binary precision: " + precision + " length: " + stemp.length());

                    }
                    set(stemp);
                    return;
                }
                // The text after "0x" is decoded to bytes, and the precision check below applies
                // to the decoded length.
                bt = ValidateNFormat.hexStringToByteArray (stemp.substring(2));
            } 
            else if ( value instanceof byte[] ) {
                bt = (byte[]) value;
            }
            
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Byte[]");
            }
            // Truncate mode 2 skips the precision check; no mode cuts the bytes shorter.
            if (truncate == 2)
            {
                set(bt);
            }
            else
            {
                if (bt.length > precision)
                {
                    throw new SQLValidationException ("Truncation (binary precision: " + precision + " length: " + bt.length);
                }
                set(bt);
            }
        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type not valid for binary conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

     /**
     * Validates that Object value is a valid type for a Double.
     *  
     * @param value Object to be validated as type acceptable for 
     * Double. Value will be coerced to Double via a 
     * hierarchy of conversion tests/types. Boolean becomes 1.0 or 0.0.
     * @param min Double :If null ignore, otherwise use as part of the bounds check.
     * @param max Double :If null ignore, otherwise use as part of the bounds check.
     * @exception SQLValidationException if object not valid for set type, or bounds fail.
     * @exception SQLException if exceptions other than validation arise (possibly due to user program error).
     * @exclude
     */
    void setDouble( Object value, Double min, Double max) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            double db; 
            if ( value instanceof Double ) {
                db = ((Double)value).doubleValue();
            } else if ( value instanceof String ) {
                db = Double.parseDouble((String)value);
            } else if ( value instanceof BigDecimal ) {
                db = ((BigDecimal)value).doubleValue();
            } else if ( value instanceof BigInteger ) {
                db = ((BigInteger)value).doubleValue();
            } else if ( value instanceof Float ) {
                db = ((Float)value).doubleValue();
            } else if ( value instanceof Long ) {
                db = ((Long)value).doubleValue();
            } else if ( value instanceof Integer ) {
                db = ((Integer)value).doubleValue();
            } else if ( value instanceof Short ) {
                db = ((Short)value).doubleValue();
            } else if ( value instanceof Byte ) {
                db = ((Byte)value).doubleValue();
            } else if ( value instanceof Boolean ) {
                if (((Boolean)value).booleanValue()) {
                    db = 1.0;
                } else {
                    db = 0.0;
                }
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Double");
            }
            if ( min != null && db < min )
            {
                throw new SQLValidationException ("(Double: " + db + ") < MIN (" + min + ")");
            }
            if ( max != null && db > max )
            {
                throw new SQLValidationException ("(Double: " + db + ") > MAX (" + max + ")");
            }
            set(db);
        } catch (SQLException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Double conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }


   /**
     * Validates that Object value is a valid type for a Bit. This is defined
     * as 0 or 1 of course.
     * @param value Object to be validated as type acceptable for 
     * Bit. Value will be coerced to int.
     * @exception SQLValidationException if object not valid for set type, 0 or 1 only.
     * @exclude
     */
    void setBit( Object value ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            // normalizeToInt decides the accepted input types; only 0 and 1 then pass the checks
            // below.
            int outInt = ValidateNFormat.normalizeToInt( value );
            if (outInt < 0 )
            {
                throw new SQLValidationException ("(Bit: " + outInt + ") < MIN (0)");
            }
            if ( outInt > 1)
            {
                throw new SQLValidationException ("(Bit: " + outInt + ") > MAX (1)");
            }
            set(outInt);

        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Bit conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }


    /**
     * Validates that Object value is a valid type for a TinyInt. 
     * @param value Object to be validated as type acceptable for 
     * TinyInt. Value will be coerced to int.
     * @exception SQLValidationException if object not valid for set type, or bounds fail.
     * @param min Long :If null ignore, otherwise use as part of the bounds check,
     * as well as comparing with the limits of -128 to 127
     * @param max Long :If null ignore, otherwise use as part of the bounds check,
     * as well as comparing with the limits of -128 to 127
   * @exclude
     */
    void setByte( Object value, Long min, Long max ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            int outInt = ValidateNFormat.normalizeToInt( value );

            // User specified limits, check user range
            if ( min != null && outInt < min.intValue() )
            {
                throw new SQLValidationException ("(TinyInt: " + outInt + ") < MIN (" + min + ")");
            }
            if (outInt < -128)
            {
                throw new SQLValidationException ("(TinyInt: " + outInt + ") < MIN (-128)");
            }

            if ( max != null && outInt > max.intValue() )
            {
                throw new SQLValidationException ("(TinyInt: " + outInt + ") > MAX (" + max + ")");
            }
            if (outInt > 127)
            {
                throw new SQLValidationException ("(TinyInt: " + outInt + ") > MAX (127)");
            }
            
            set(outInt);

        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for TinyInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * Validates that Object value is a valid type for a Short. 
     *  
     * @param value Object to be validated as type acceptable for 
     * SmallInt. Value will be coerced to int.
     * @exception SQLValidationException if object not valid for set type, or bounds fail.
     * @param min Long :If null ignore, otherwise use as part of the bounds check.
     * @param max Long :If null ignore, otherwise use as part of the bounds check.
     * @exclude
     */
    void setShort( Object value, Long min, Long max ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            int outInt = ValidateNFormat.normalizeToInt( value );
            // The SmallInt range is checked before user bounds, unlike setByte.
            if (outInt < -32768 || outInt > 32767) //Out of short range
            {
                throw new SQLValidationException ("(" + value.getClass().getName() + ": " + outInt + ") out of Short range)");
            }
            // User specified limits, check user range
            if ( min != null && outInt < min.intValue() )
            {
                throw new SQLValidationException ("(SmallInt: " + outInt + ") < MIN (" + min + ")");
            }
            if ( max != null && outInt > max.intValue() )
            {
                throw new SQLValidationException ("(SmallInt: " + outInt + ") > MAX (" + max + ")");
            }
            
            set(outInt );

        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for SmallInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * Validates that Object value is a valid type for a Integer. 
     *  
     * @param value Object to be validated as type acceptable for 
     * Integer. Value will be coerced to int.
     * @exception SQLValidationException if object not valid for set type, or bounds fail.
     * @param min Long :If null ignore, otherwise use as part of the bounds check.
     * @param max Long :If null ignore, otherwise use as part of the bounds check.
     * @exclude
     */
    void setInt( Object value, Long min, Long max ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            int outInt = ValidateNFormat.normalizeToInt( value );
            // User specified limits, check user range
            if ( min != null && outInt < min.intValue() )
            {
                throw new SQLValidationException ("(Integer: " + outInt + ") < MIN (" + min + ")");
            }
            // outInt is an int, so these Integer.MIN_VALUE and MAX_VALUE checks can never fire;
            // any range failure has to come from normalizeToInt itself.
            if ( outInt < Integer.MIN_VALUE )
            {
                throw new SQLValidationException ("(Integer: " + outInt + ") < MIN (" + Integer.MIN_VALUE + ")");
            }

            if ( max != null && outInt > max.intValue() )
            {
                throw new SQLValidationException ("(Integer: " + outInt + ") > MAX (" + max + ")");
            }
            if ( outInt > Integer.MAX_VALUE )
            {
                throw new SQLValidationException ("(Integer: " + outInt + ") < MAX (" + Integer.MAX_VALUE + ")");
            }
            
            set(outInt);

        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Integer conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

     /**
     * Validates that Object value is a valid type for a BigInt. BigInt carries a long.
     * @param value Object, probably a Long, to be validated as type acceptable as BIGINT.
     * @exception SQLException if object not valid for set type, or bounds fail.
     * @param min Long :If null ignore, otherwise use as part of the bounds check.
     * @param max Long :If null ignore, otherwise use as part of the bounds check.
     * @exclude
     */
    void setLong( Object value, Long min, Long max ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        try 
        { 
            long outLong;
            if ( value instanceof Long ) {
                outLong = ((Long)value).longValue();
            } else if ( value instanceof String ) {
                outLong = ValidateNFormat.parseLongTruncate((String)value);
            } else if ( value instanceof BigDecimal ) {
                // Fractions are dropped toward zero; the round trip through a long then catches
                // values beyond long range, e.g. 2^63 comes back different and is rejected.
                BigDecimal bd = ((BigDecimal)value).setScale(0,BigDecimal.ROUND_DOWN);
                outLong = bd.longValue();
                BigDecimal tmpBd = new BigDecimal(outLong);
                
                if (tmpBd.compareTo(bd) != 0) {
                    throw new SQLValidationException ("(" + value.getClass().getName() + ": " + outLong + ") out of Long range)"); 
                }
            } else if ( value instanceof BigInteger ) {
                outLong = ((BigInteger)value).longValue();
                // Same round-trip check for BigInteger, because longValue() keeps only the low 64
                // bits.
                BigInteger tmpBi = new BigInteger(((Long)outLong).toString());
                if (tmpBi.compareTo((BigInteger)value) != 0) {
                    throw new SQLValidationException ("(" + value.getClass().getName() + ": " + outLong + ") out of Long range)"); 
                }

            } else if ( value instanceof Double ) {
                // Double and Float are narrowed by the language cast, which saturates at the long
                // limits and maps NaN to 0 instead of failing.
                outLong = ((Double)value).longValue();
            } else if ( value instanceof Float ) {
                outLong = ((Float)value).longValue();
            } else if ( value instanceof Integer ) {
                outLong = ((Integer)value).longValue();
            } else if ( value instanceof Short ) {
                outLong = ((Short)value).longValue();
            } else if ( value instanceof Byte ) {
                outLong = ((Byte)value).longValue();
            } else if ( value instanceof Boolean ) {
                if (((Boolean)value).booleanValue()) {
                    outLong = 1L;
                } else {
                    outLong = 0L;
                }
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Long");
            }
            if ( min != null && outLong < min.longValue() )
            {
                throw new SQLValidationException ("(BigInt: " + outLong + ") < MIN (" + min + ")");
            }

            if ( max != null && outLong > max.longValue() )
            {
                throw new SQLValidationException ("(BigInt: " + outLong + ") > MAX (" + max + ")");
            }
            
            set(outLong);

        } catch (SQLValidationException e) {
            throw e;
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for BigInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * Validates that Object value is a valid type for a GUID. Its string form must be
     * 36 characters long and parse as a UUID; the UUID's string form is then set.
     * @exception SQLValidationException if object type or format not valid for set.
    * @exclude
     */
    void setGUID( Object value ) throws SQLException
    {
        if ( value == null ) {
            setFINull();
            return;
        }
        
        String str = value.toString();
        if (str.length() != 36) {
            throw new SQLValidationException ("String length not 36 for GUID, only: " + str.length());
        }
        try 
        { 
            // UUID.fromString normalizes, so the text written is the lowercase canonical form, not
            // necessarily the caller's text.
            UUID v = UUID.fromString(str); 
            set(v.toString());
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Format not valid for GUID conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

	/**
	 * Set Object as a varchar type, using its string form.
	 * A truncate mode of 2 sets the string unchecked, 0 fails on overlong strings,
	 * other modes cut the string to precision.
	 * 
         * @param object to be validated as String/VARCHAR
         * @param precision maximum string length
         * @param minLength - null ignore, otherwise use as part of bounds check
         * @param truncate truncation mode
	 * @exception SQLValidationException if object type or format not valid for set, or bounds fail.
        * @exclude
	 */
    void setString( Object object, int precision, Long minLength, int truncate) throws SQLException
    {
        if ( object == null ) {
            setFINull();
            return;
        }
        String str;
        try 
        { 
              // Any object is accepted through toString(); lengths are in chars, not bytes.
              str = object.toString();
              if (truncate == 2)
              {
                  set(str);
              }
              else
              {
                  if (minLength != null && str.length() < minLength.intValue())
                  {
                      // Only the first 10 chars of the value go into the message.
                      throw new SQLValidationException ("Varchar too small ( Value: '" + str.substring( 0, str.length() > 10 ? 10 :  str.length()) + "...' Length: " + str.length() + ") minlen: (" + minLength + ")");
                  }
                  if (str.length() > precision)
                  {
                    if (truncate == 0)
                    {
                        throw new SQLValidationException ("Truncation (Varchar Value: '"  + str.substring( 0, str.length() > 10 ? 10 :  str.length()) + "...' Length: " + str.length() + ") > maxlen:  (" + precision + ")");
                    }
                    else
                    {
                      set(str.substring(0, precision));
                    }
                  }
                  else
                  {
                      set(str);
                  }
              }
          } 
           catch (SQLValidationException e) {
              throw e;
          } catch ( Exception ex ) {
            throw new SQLValidationException ("Type not valid for varchar conversion: " + object.getClass().getName() + "\n" + ex.getMessage());
        }
  }        

    /**
     * Default inclusive Date bounds, used only when the caller passes no min or max; a given bound
     * replaces the default rather than adding to it.
     */
    static long DATE_MAXVAL = 2980013L;
    static long DATE_MINVAL = 0L;
    /**
     * Largest time value under one day's 86400 seconds, with nanosecond scale.
     */
    static BigDecimal TIME_MAXVAL = new BigDecimal("86399.999999999");
    static BigDecimal TIME_MINVAL = new BigDecimal(0);
    /**
     * Epoch milliseconds; setTimestamp rejects values at or above this maximum, so it works as an
     * exclusive limit.
     */
    static Timestamp TIMESTAMP_MAXVAL = new Timestamp(253402318800000L);
    static Timestamp TIMESTAMP_MINVAL = new Timestamp(-4070890800000L);
    /**
     * Default POSIX bounds, used only when the caller passes no min or max.
     */
    static long POSIX_MAXVAL = 1406323805406846975L;
    static long POSIX_MINVAL = -6979664624441081856L;

  /**
     * Validate Date conversion of type, as well as bounds/range fit.
     * @exception SQLValidationException if type (or format on String) not valid or bounds fail.
    * @exclude
     */
    void setDateH( Object value, Calendar cal, Long min, Long max ) throws SQLException
    {
        if ( null == value) {
            setFINull();
            return;
        } 
        try {
            long lv;
            if (value instanceof String) {
                String st = (String)value;
                try {
                    // Only the part before the first space is parsed, so "2020-01-02 10:00" is
                    // read as a date.
                    String[] splitDate = st.split(" ");
                    lv =  ValidateNFormat.HorologFromDate(ValidateNFormat.parseDateStringToTicks(splitDate[0]), cal);
                } catch (SQLValidationException e) {
                    // A validation failure from the date parse is not retried as a number.
                    throw e;        
                } catch (Exception ex) {
                    //Try it as a number next
                    try {
                        // Any other parse failure falls back to reading the whole string as a day
                        // number.
                        lv = ValidateNFormat.parseLongTruncate(st);
                    } catch (Exception ex1) {
                        throw new SQLValidationException("Invalid Date");
                    }
                }
            } else if (value instanceof java.sql.Date) {
                lv = ValidateNFormat.HorologFromDate(((java.sql.Date)value).getTime(), cal);
            } else if (value instanceof Timestamp) {
                lv = ValidateNFormat.HorologFromDate(((Timestamp)value).getTime(), cal);
            } else if (value instanceof BigDecimal) {
                // Numeric inputs are taken as day numbers already, with fractions dropped by
                // longValue().
                lv = ((BigDecimal)value).longValue();
            } else if (value instanceof BigInteger) {
                lv = ((BigInteger)value).longValue();
            } else if (value instanceof Long) {
                lv = ((Long)value).longValue();
            } else if (value instanceof Double) {
                lv = ((Double)value).longValue();
            } else if (value instanceof Float) {
                lv = ((Float)value).longValue();
            } else if (value instanceof Integer) {
                lv = ((Integer)value).longValue();
            } else if (value instanceof Short) {
                lv = ((Short)value).longValue();
            } else if (value instanceof Byte) {
                lv = ((Byte)value).longValue();
            } else if (value instanceof Boolean) {
                lv =  (((Boolean)value).booleanValue()) ? 1L : 0L ;
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Date");
            }
            if (min != null)
            {
                if (lv < min.longValue())
                {
                    throw new SQLValidationException ("(Date: " + lv + ") < MIN (" + min + ")");
                }
            }
            else
            {
                if (lv < DATE_MINVAL)
                {
                    throw new SQLValidationException ("(Date: " + lv + ") < DATE_MINVAL (" + DATE_MINVAL + ")");
                
                }
            }
            if (max != null)
            {
                if (lv > max.longValue())
                {
                    throw new SQLValidationException ("(Date: " + lv + ") > MAX (" + max + ")");
                }
            }
            else
            {
                if (lv > DATE_MAXVAL)
                {
                    throw new SQLValidationException ("(Date: " + lv + ") > DATE_MAXVAL (" + DATE_MAXVAL + ")");
                }
            }
            set(lv);
        } catch (SQLValidationException e) {
            throw e;        
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Date conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

  /**
     * 
     * @param value can be a java.sql.Time, a java.sql.Timestamp, a Number type, a Boolean, or a numeric or time String. 
     * @param cal Calendar for conversion
     * @param min BigDecimal :If null ignore, otherwise use as part of the bounds check.
     * @param max BigDecimal :If null ignore, otherwise use as part of the bounds check.
     * @param scale scale to round to, ignored if negative
     * @exception SQLValidationException if bounds/format/range checks fail
    * @exclude
     */
    void setTimeH( Object value, Calendar cal, BigDecimal min, BigDecimal max, int scale ) throws SQLException
    {
        if ( null == value) {
            setFINull();
            return;
        } 
        BigDecimal bdt = null;
        try
        {
            if (value instanceof String) {
                String st = (String)value;
                // Text without ':' is taken as a numeric value and parsed as is.
                if (!st.contains(":")) //Assume that we are getting $H directly in numeric form, not time form
                {
                     bdt = new BigDecimal((String)value);
                }
                else
                {
                    long hlog = ValidateNFormat.NormalizedTime(ValidateNFormat.parseTimeString(st),cal);
                    // Seconds come from the parsed time, and the original fraction text is
                    // appended, e.g. "10:00:00.5" becomes hlog + ".5".
                    if (st.indexOf(".") > 0)
                    {
                        st = Long.toString(hlog) + st.substring(st.indexOf("."));
                    }
                    else 
                    {
                        st = Long.toString(hlog);
                    }
                }
                // Also runs for the numeric branch, parsing the same text a second time.
                bdt = new BigDecimal(st);
                
            } else if (value instanceof Time) {
                bdt = ValidateNFormat.TimeHorologFromTime((Time)value,cal);
            } else if (value instanceof Timestamp) {
                bdt = ValidateNFormat.TimeHorologFromTimestamp((Timestamp)value,cal);
            } else if (value instanceof BigDecimal) {
                bdt = (BigDecimal)value;
            } else if (value instanceof BigInteger) {
                bdt = new BigDecimal((BigInteger)value);
            } else if (value instanceof Double) {
                bdt = new BigDecimal(((Double)value).doubleValue());
            } else if (value instanceof Float) {
                bdt = new BigDecimal(((Float)value).floatValue());
            } else if (value instanceof Long) {
                bdt = new BigDecimal(((Long)value).longValue());
            } else if (value instanceof Integer) {
                bdt = new BigDecimal(((Integer)value).intValue());
            } else if (value instanceof Short) {
                bdt = new BigDecimal(((Short)value).shortValue());
            } else if (value instanceof Byte) {
                bdt = new BigDecimal(((Byte)value).byteValue());
            } else if (value instanceof Boolean) {
                bdt = (((Boolean)value).booleanValue()) ? new BigDecimal( 1 ) : new BigDecimal( 0 );
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Time");
            }
            // The fixed range is always enforced, and a caller's bounds only narrow it.
            if (TIME_MINVAL.compareTo(bdt) == 1 || (min != null && (min.compareTo(bdt) == 1 )))
            {
                throw new SQLValidationException ("(Time: " + bdt + ") < MIN (" + ((min != null) ? min : TIME_MINVAL )  + ")");
            }
            if (TIME_MAXVAL.compareTo(bdt) == -1 || (max != null && max.compareTo(bdt) == -1) )
            {
                throw new SQLValidationException ("(Time: " + bdt + ") > MAX (" + ((max != null) ? max : TIME_MAXVAL)  + ")");
            }
            
            // A negative scale keeps the value's own scale; otherwise it is rounded half-up.
            if (scale >= 0)
            {
                set((bdt).setScale(scale, BigDecimal.ROUND_HALF_UP));
            }
            else
            {
                set(bdt);
            }
        } catch (SQLValidationException e) {
            throw e;        
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Time conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

  /**
     * Validates and sets a Timestamp; strings are parsed using the timezone offset.
     * @exclude
     */
    void setTimestamp( Object value, Calendar cal, Timestamp min, Timestamp max, int tzoffset ) throws SQLException
    {
        if ( null == value) {
            setFINull();
            return;
        } 
        Timestamp ts = null;
        try 
        { 
            if (value instanceof String) {
                ts = ValidateNFormat.parseTimestampStringToTimestamp((String)value, tzoffset, cal);
            } else if (value instanceof Timestamp) {
                ts = ValidateNFormat.TimestampNormalize((Timestamp) value, cal);
            } else if (value instanceof java.sql.Date) {
                ts = ValidateNFormat.TimestampFromDate((java.sql.Date)value, cal);
            } else if (value instanceof Time) {
                ts = ValidateNFormat.TimestampFromTime((Time)value,0, cal);
            } else if (value instanceof Long) { // All Numeric types = $H
                ts = ValidateNFormat.TimeStampFromHorolog(((Long)value).longValue(), cal);
            } else if (value instanceof BigInteger) {
                ts = ValidateNFormat.TimeStampFromHorolog(((BigInteger)value).longValue(), cal);
            } else if (value instanceof Double) {
                ts = ValidateNFormat.TimeStampFromHorolog(((Double)value).longValue(), cal);
            } else if (value instanceof Float) {
                ts = ValidateNFormat.TimeStampFromHorolog(((Float)value).longValue(), cal);
            } else if (value instanceof Integer) {
                ts = ValidateNFormat.TimeStampFromHorolog(((Integer)value).longValue(), cal);
            } else if (value instanceof Short) {
                ts = ValidateNFormat.TimeStampFromHorolog(((Short)value).longValue(), cal);
            } else if (value instanceof Byte) {
                ts = ValidateNFormat.TimeStampFromHorolog(((Byte)value).longValue(), cal);
            } else if (value instanceof Boolean) {
                ts =  ValidateNFormat.TimeStampFromHorolog((((Boolean)value).booleanValue()) ? 1L : 0L, cal);
            }
            else
            {
                 throw new SQLValidationException ("Unsupported type conversion for Timestamp");
            }
            if (min != null)
            {
                if (min.compareTo(ts) == 1)
                {
                    throw new SQLValidationException ("(TimeStamp: " + ts + ") < MIN (" + min + ")");
                }
            }
            else
            {
                if (TIMESTAMP_MINVAL.compareTo(ts) == 1)
                {
                   throw new SQLValidationException ("(TimeStamp: " + ts + ") < TIMESTAMP_MINVAL (" + TIMESTAMP_MINVAL.toString() + ")");
                }
            }
            if (max != null)
            {
                if ( max.compareTo(ts) == -1)
                {
                    throw new SQLValidationException ("(TimeStamp: " + ts + ") > MAX (" + max + ")");
                }
            }
            else
            {
                // Reaching TIMESTAMP_MAXVAL is rejected, unlike the caller's max, which is
                // inclusive.
                if (TIMESTAMP_MAXVAL.compareTo(ts) <= 0)
                {
                    throw new SQLValidationException ("(TimeStamp: " + ts + ") < TIMESTAMP_MAXVAL (" + TIMESTAMP_MAXVAL.toString() + ")");
                }
            }
            set(ts);
        } catch (SQLValidationException e) {
            throw e;        
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Timestamp conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

    /**
     * @param value Object
     * @param cal Calendar
     * @param min Long the minimum
     * @param max Long the maximum
     * @param tzOffset timezone offset used when parsing strings
     * @exception SQLException
     * @exclude
     */
    void setPosix( Object value, Calendar cal, Long min, Long max, int tzOffset) throws SQLException
    {
        if ( null == value) {
            setFINull();
            return;
        } 
        try
        {
            long lv =0;
            if (value instanceof String) {
                try { 
                    Timestamp ts = ValidateNFormat.parseTimestampStringToTimestamp((String)value, tzOffset, cal);
                    lv =  ValidateNFormat.PosixFromTime(ts.getTime(), ts.getNanos(), cal);
                } catch (Exception ex) {
                    // Any string parse or conversion failure gives one generic message, without
                    // the cause.
                    throw new SQLValidationException("Invalid Posix string value");
                }
            } else if (value instanceof java.sql.Date) {
                lv = ValidateNFormat.PosixFromTime(((java.sql.Date)value).getTime(), 0, cal);
            } else if (value instanceof Time) {
                lv = ValidateNFormat.PosixFromTime(((Time)value).getTime(), 0, cal);
            } else if (value instanceof Timestamp) {
                Timestamp ts = (Timestamp)value;
                lv = ValidateNFormat.PosixFromTime(ts.getTime(), ts.getNanos(), cal);
            } else if (value instanceof BigDecimal) {
                // Numeric inputs are treated as day numbers and converted with PosixFromHorolog,
                // not taken as raw POSIX values.
                lv = ValidateNFormat.PosixFromHorolog(((BigDecimal)value).longValue());
            } else if (value instanceof BigInteger) {
                lv = ValidateNFormat.PosixFromHorolog(((BigInteger)value).longValue());
            } else if (value instanceof Long) {
                lv = ValidateNFormat.PosixFromHorolog(((Long)value).longValue());
            } else if (value instanceof Double) {
                lv = ValidateNFormat.PosixFromHorolog(((Double)value).longValue());
            } else if (value instanceof Float) {
                lv = ValidateNFormat.PosixFromHorolog(((Float)value).longValue());
            } else if (value instanceof Integer) {
                lv = ValidateNFormat.PosixFromHorolog(((Integer)value).longValue());
            } else if (value instanceof Short) {
                lv = ValidateNFormat.PosixFromHorolog(((Short)value).longValue());
            } else if (value instanceof Byte) {
                lv = ValidateNFormat.PosixFromHorolog(((Byte)value).longValue());
            } else if (value instanceof Boolean) {
                lv =  ValidateNFormat.PosixFromHorolog((((Boolean)value).booleanValue()) ? 1L : 0L );
            }
            else
            {
                throw new SQLValidationException ("Unsupported type conversion for Posix");
            }
             if (min != null)
             {
                 if (lv < min.longValue())
                 {
                     throw new SQLValidationException ("(Posix: " + lv + ") < MIN (" + min + ")");
                 }
             }
             else
             {
                 if (lv < POSIX_MINVAL)
                 {
                     throw new SQLValidationException ("(Posix: " + lv + ") < MIN (" + POSIX_MINVAL + ")");
                 }
             }
             if (max != null)
             {
                 if ( lv > max.longValue())
                 {
                     throw new SQLValidationException ("(Posix: " + lv + ") > MAX (" + max + ")");
                 }
             }
             else
             {
                 if (lv > POSIX_MAXVAL)
                 {
                     throw new SQLValidationException ("(Posix: " + lv + ") > MAX (" + POSIX_MAXVAL + ")");
                 }
             }
             set(lv);
        } catch (SQLValidationException e) {
            throw e;        
        } catch ( Exception ex ) {
            throw new SQLValidationException ("Type out of range for Posix conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }
   
    
   /**
    * Write the list length header and type byte
    * (for full Arrays)
    * @param originalOffset offset where the array's 2-byte header was reserved
    * @exclude
    */
	private void wrapArray( int originalOffset )
    {
        //Recalculate the length of the full array, and reinsert it
        int byteLen = m_iOffset - originalOffset;
        // The 2 bytes reserved by the caller are enough: a one-byte length that counts itself,
        // then type 1.
        if (byteLen <= 255) {
            m_aData[originalOffset] = (byte)byteLen;
            m_aData[originalOffset+1] = 1;
        } else {
            // The longer forms do not count the 2 reserved bytes, so the reserved-slot length
            // minus one is the content length plus the header's type byte.
            byteLen--;
            if ( byteLen < 65536 ) {
                // Reserves the 2 extra header bytes, since the content moves right by two.
                checkBufferSize( 2 );
                // The copy is made before the header is written, so shifting the byteLen - 1 body
                // bytes up by two does not destroy them.
                System.arraycopy(m_aData, originalOffset+2, m_aData, originalOffset+4, byteLen - 1); // From, To, Length
                // A leading 0 means a 2-byte little-endian length follows, then the type byte.
                m_aData[originalOffset]=0;
                m_aData[originalOffset+1] = (byte)byteLen;
                m_aData[originalOffset+2] = (byte)(byteLen >> 8);
                m_aData[originalOffset+3] = (byte)1;
                m_iOffset+=2;
            } else {
                // Reserves the 6 extra header bytes, since the content moves right by six.
                checkBufferSize(6);
                System.arraycopy(m_aData, originalOffset+2, m_aData, originalOffset+8, byteLen - 1); // From, To, Length
                // Three zeros mark the 4-byte length form.
                m_aData[originalOffset]=(byte)0;
                m_aData[originalOffset+1] = (byte)0;
                m_aData[originalOffset+2] = (byte)0;
                m_aData[originalOffset+3] = (byte)byteLen;
                m_aData[originalOffset+4] = (byte)(byteLen >> 8);
                m_aData[originalOffset+5] = (byte)(byteLen >> 16);
                m_aData[originalOffset+6] = (byte)(byteLen >> 24);
                m_aData[originalOffset+7] = (byte)1;
                m_iOffset+=6;
            }
        }
        
    }

    /**
     * @exclude
     */
    public void set(String[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        // Reserves the 2-byte header that wrapArray fills in; the element setters only reserve
        // their own bytes.
        checkBufferSize(2);
        m_iOffset+=2; // Array header
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(int[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Integer[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }


    /**
     * @exclude
     */
    public void set(long[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
    }

    /**
     * @exclude
     */
    public void set(Long[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(double[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Double[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Float value) throws SQLException
    {
        if ( value == null ) {
            setNull();
        } else {
            set(value.floatValue());
        }
    }
    
    /**
     * @exclude
     */
    public void set(short[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }
    /**
     * @exclude
     */
    public void set(Short[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Float[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }


    /**
     * @exclude
     */
    public void set(float[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset += 2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(boolean[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(java.sql.Date[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Time[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Timestamp[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }


    /**
     * @exclude
     */
    public void set(Date[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Boolean value) throws SQLException
    {
        if (value == null) {
            setNull();
        } else {
            set(value.booleanValue());
        }
    }

    /**
     * @exclude
     */
    public void set(Boolean[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }
    
    /**
     * @exclude
     */
    public void set(BigDecimal[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Byte[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

    /**
     * @exclude
     */
    public void set(Character value) throws SQLException
    {
        if (value == null) {
            setNull();
        } else {
            set(value.toString());
        }
    }

    /**
     * @exclude
     */
    public void set(Character[] array) throws SQLException
    {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        checkBufferSize(2);
        m_iOffset+=2;
        for (int i = 0; i < array.length; i++) {
            set(array[i]);
        }
        wrapArray(originalOffset);
        
    }

  /**
     * @exclude
     */
    void stuffRawInt(int offset, int value, int len)
    {
        // Grows to cover an absolute offset; m_iOffset is not moved.
        ensureBufferSize(offset+len);
        DBList.stuffRawInt(m_aData, offset, value, len);
    }

   /**
     * @exclude
     */
    int read4ByteInt(byte[] ba, int offset)
    {
        return DBList.read4ByteInt(ba, offset);
    }

    /**
     * @exclude
     */
    int getBytesForLength(int len)
    {
        // The count includes the type byte: below 255 one length byte, below 65536 a 0 marker plus
        // 2 bytes, otherwise a 0 marker plus 4 bytes and more; e.g. 254 gives 3.
        len++;
        if (len < 255) return 1;
        if (len < 65536) return 3;
        return 7;
    }

   /**
     * @exclude
     */
    int getListSizeForLengthTypeData(int len)
    {
        // Returns the full item size: data + type byte + length prefix, e.g. 300 gives 301 + 3 =
        // 304.
        int size = len + 1;
        if (len < 255) return size + 1;
        if (len < 65536) return size + 3;
        return size + 7;
    }

    /**
     * @exclude
     */
    boolean isWide(String s)
    {
        for (int j = 0; j < s.length(); j++) {
            // True if any char is beyond 8-bit range, which needs the 16-bit string form.
            if ( s.charAt(j) > (char)255) return true;
        }
        return false;
    }
    
    /**
     * Uses the read cursor against the write length, so a list filled by setters can then be read
     * in sequence.
     */
    public final boolean atEnd()
    {
        if ( m_lastReadOffset < m_iOffset ) {
            return false;
        } else {
            return true;
        }
    }

    public byte[] getBytes()
    {
        ListItem it = new ListItem(m_aData);

        m_lastReadOffset = DBList.getListElement( m_lastReadOffset, it );
        if (it.isNull) { // null returns null
            return null;
        } else if ( it.dataLength == 1 && m_aData[it.dataOffset] == 0 ) {
            return new byte[0];
        }
        return DBList.getByteArray(it);
    }

    /**
     * @exclude
     */
    public void copyData(byte[] buffer, int offset) 
    {
        // Copies only the used bytes; the target must have room from offset for getLength() bytes.
        System.arraycopy(m_aData,0,buffer,offset, m_iOffset);
    }

    /**
     * @exclude
     */
    @Override
    public String toString()
    {
        return DBList.toString(m_aData, m_iOffset, m_locale);
    }
}
