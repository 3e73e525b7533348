package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class ListReader {

	protected int BUCKET_SIZE=1024; // Default bucket size

	protected String m_locale; // locale used when decoding strings and objects

	protected ListItem m_item; // holds the current state of the reader

	/**
	 * Create a ListReader which allocates its own buffer.
	 * @return the ListReader allocated.
	 */
	public static ListReader createListReader() {
		return (new ListReader());
	}

	/**
	 * default constructor
	 */
	public ListReader() {
		m_locale=null;
	}

	/**
	 * default constructor with Locale Setting
	 * @param sLocale
	 */
	public ListReader(String sLocale){
		m_locale=sLocale;
	}

	/**
	 * ListReader with buffer of given length
	 * @param iLength
	 */
	public ListReader(int iLength, String sLocale) {
		// A reader made this way starts empty; its end is raised later through addToEndLength.
		m_item = new ListItem(new byte[iLength]);
		m_item.listBufferEnd = 0;
		m_locale = sLocale;
	}


	/**
	 * create Listreader with buffer passed in as param with given length
	 *
	 * @param buffer
	 * @param length
	 */
	public ListReader(byte[] buffer,int length, String sLocale) {
		m_item = new ListItem(buffer,length);
		m_locale=sLocale;
	}

	/**
	 * create ListReader given ListWriter used to create the reader
	 * @param list
	 */
	public ListReader(ListWriter list) {
		m_item = new ListItem(list.getBuffer(), list.getLength());
		m_locale = list.getLocale();
	}

	/**
	 * Set the buffer with given list
	 * @param list
	 */
	public void setList(byte[] list) {
		// The whole array is taken as the list; the cursor of the new item starts at its own
		// default.
		m_item = new ListItem(list,list.length);
	}

	/**
	 * create reader from ListItem and locale
	 * @param li
	 */
	public ListReader(ListItem li,String loc) {
		m_item=li;
		m_locale=loc;
	}

	// Getters and Setters for the general Element State...
	int getOffset() {return m_item.nextOffset;}

	/**
	 * reposition to the next item in buffer
	 * @throws BufferRO.NoMoreDataException
	 */
	public void next() throws BufferRO.NoMoreDataException {
		try{
			// Any failure while decoding the element, including reading past the buffer, is
			// reported as no more data.
			m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		}catch (Exception ex){
			throw new BufferRO.NoMoreDataException();
		}
	}

	/**
	 * Get the current offset and increment to the next item.
	 * @return int - the current offset
	 * @throws BufferRO.NoMoreDataException
	 */
	public int getOffsetThenNext() throws BufferRO.NoMoreDataException {
		// Returns the offset of the element just skipped, so a caller can come back to it with
		// jump.
		int off = m_item.nextOffset; next(); return off;
	}

	/**
	 * skip one and return next offset
	 * @return
	 * @throws BufferRO.NoMoreDataException
	 */
	int getOffsetSkipOne() throws BufferRO.NoMoreDataException {
		next(); return m_item.nextOffset;
	}

	/**
	 * set the offset of the next item
	 * @param value
	 */
	void setOffset(int value) {m_item.nextOffset = value;}

	/**
	 * retrieve the buffer length associated with this reader
	 * @return int
	 */
	int getEndLength(){return m_item.listBufferEnd;}

	/**
	 * increases the end of the list to support growing collections
	 * @param value - amount to add to the end
	 * @return int - the new end length
	 */
	int addToEndLength(int value) { return m_item.listBufferEnd += value;}

	public boolean isEnd() {return m_item.nextOffset >= m_item.listBufferEnd;}

	void isEndEx() throws BufferRO.NoMoreDataException  {if (isEnd()) throw new BufferRO.NoMoreDataException();}


	/**
	 * get the state isNull() of ListElement()
	 * @return boolean
	 */
	public boolean isNull() {return m_item.isNull;}


	/**
	 * set the null state of the list
	 *
	 */
	void setNull() {m_item.isNull = true;}

	/**
	 * move to the given offset; an offset of -1 marks the item as null
	 * @param offset
	 * @return true if the offset is at or past the end of the list
	 */
	public boolean jump(int offset) {
		// -1 marks the item as null and reports not-at-end, so a caller does not treat a null item
		// as the end of the list.
		if(offset==-1) {
			m_item.nextOffset = -1;
			m_item.isNull=true;
			return false;
		}
		m_item.nextOffset = offset;
		return m_item.nextOffset >= m_item.listBufferEnd;
	}

	/**
	 * return true if data offset is at or past the buffer length
	 * @return
	 */
	boolean isPastLastItem() {return m_item.dataOffset >= m_item.listBufferEnd;}

	/**
	 * reset offsets
	 */
	public void clearList() {
		// Only the offsets are reset; the buffer is kept and reused.
		m_item.listBufferEnd=0;
		m_item.nextOffset=0;
	}

	/**
	 * set the nextOffset to the end of the buffer
	 */
	public void moveToEnd() {m_item.nextOffset = m_item.listBufferEnd;
	}

	public byte[] getBuffer(){ return m_item.buffer;}

	byte[] getTCPBuffer() { return m_item.buffer;}

	/**
	 * fetch inner list and set the content inside the ListReader.
	 *
	 * @return ListReader
	 * @throws SQLException
	 */
	public ListReader getInnerList() throws SQLException
	{
		// The inner list is read first so the null flag reflects this element; a null element
		// gives null, not an empty reader.
		byte [] ba = getByteArray();
		if(isNull())return null;
		// The returned reader wraps the bytes from getBytes, so its offsets start at zero within
		// the inner list.
		return new ListReader(new ListItem(ba),m_locale);
	}

	// Element-based methods below....
	boolean getBoolean(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getBoolean(m_item);
	}
	/**
	 * fetch the Boolean object of untyped List
	 * @return boolean
	 * @throws SQLException()
	 */
	public boolean getBoolean() throws SQLException {
		// Cursor-based getters read the element at nextOffset and advance past it.
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBoolean(m_item);
	}

	double getDouble(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getDouble(m_item);
	}

	/**
	 * To get only the double value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public double getDouble() throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDouble(m_item);
	}

	/**
	 * To get only the Double object of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	Double getDoubleObject() throws SQLException {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		// Null elements give null here, unlike the primitive getters, which return whatever DBList
		// produces for a null item.
		if(m_item.isNull) return null;
		return DBList.getDouble(m_item);
	}

	float getFloat(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getFloat(m_item);
	}

	/**
	 * To get only the float value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public float getFloat()  throws SQLException   {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getFloat(m_item);
	}

	int getInt(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getInt(m_item);
	}

	/**
	 * Get the int value of Untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public int getInt() throws SQLException   {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getInt(m_item);
	}

	long getLong(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getLong(m_item);
	}

	/**
	 * Get the long value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public long getLong()  throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getLong(m_item);
	}

	/**
	 * Get the Long value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	Long getLongObject()  throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		if(m_item.isNull) return null;
		return DBList.getLong(m_item);
	}

	short getShort(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getShort(m_item);
	}

	/**
	 * Get the short value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public short getShort() throws SQLException   {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getShort(m_item);
	}

	String getString(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getString(m_item,m_locale);
	}

	/**
	 * Get the string value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public String getString() throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getString(m_item, m_locale);
	}

	String getStringLen(int length) throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getString(m_item, m_locale, length);
	}

	Time getTime(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getTime(m_item,null);
	}

	/**
	 * Get the Time value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public Time getTime() throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTime(m_item,null);
	}

	public String getTimeAsString(int scale) throws SQLException {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		if(m_item.isNull) return null;
		// The time part comes from the element as a Time; its fraction is then taken from the same
		// element read as a string.
		String TmString = DBList.getTime(m_item,null).toString();
		if(scale == 0 ) return TmString;
		String subSecTime = DBList.getString(m_item, null);
		int iDot = subSecTime.indexOf('.');
		// Without a fractional part in the string only the whole-second time is returned, whatever
		// the scale.
		if(iDot<0) return TmString;
		subSecTime = subSecTime.substring(iDot);//includes the .
		// A negative scale keeps every fractional digit present.
		if (scale < 0 )
			return TmString + subSecTime;

		// Digits are cut to the scale, never padded: with ".123456" and scale 3 the result ends in
		// ".123"; with ".12" and scale 5 it ends in ".12".
		int sLen = subSecTime.length() -1;
		if (scale < sLen)
			sLen = scale;
		return  TmString + subSecTime.substring(0, sLen+1);
	}

	Date getDate(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getDate(m_item,null);
	}

	/**
	 * Get the date value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public Date getDate() throws SQLException {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDate(m_item,null);
	}

	Timestamp getTimestamp(int offset) throws SQLException {
		DBList.getListElement(offset, m_item);
		return DBList.getTimestamp(m_item,null);
	}

	/**
	 * Get the timestamp value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public Timestamp getTimestamp() throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTimestamp(m_item,null);
	}


	Date getDate(int offset, Calendar cal) throws SQLException	{
		DBList.getListElement(offset, m_item);
		return DBList.getDate(m_item, cal);
	}

	Time getTime(int offset, Calendar cal) throws SQLException	{
		DBList.getListElement(offset, m_item);
		return DBList.getTime(m_item,cal);
	}

	Timestamp getTimestamp(int offset, Calendar cal) throws SQLException 	{
		DBList.getListElement(offset, m_item);
		return DBList.getTimestamp(m_item,cal);
	}

	Date getDate(Calendar cal) throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDate(m_item, cal);
	}

	Time getTime(Calendar cal) throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTime(m_item,cal);
	}

	Timestamp getTimestamp(Calendar cal) throws SQLException 	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTimestamp(m_item,cal);
	}

	/**
	 * Get the byte array value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public byte[] getBytes(int length) throws SQLException{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBytes(m_item,length);
	}

	/**
	 * external interface to get bytes array without any prefix stuff
	 * @param length
	 * @return
	 * @throws SQLException
	 */
	public byte[] getRawBytes(int length) throws SQLException{
		// Reads length bytes straight from the cursor with no element header and moves the cursor
		// past them; no end-of-list check is made here.
		m_item.dataOffset=m_item.nextOffset;
		m_item.nextOffset+=length;
		return BufferUtils.copyByteArray(m_item.buffer, m_item.dataOffset, length);
	}

	byte[] getByteArray(int offset) throws SQLException{
		DBList.getListElement(offset, m_item);
		return DBList.getBytes(m_item,0);
	}

	/**
	 * Get the byte array
	 *
	 * @return
	 * @throws SQLException
	 */
	public byte[] getByteArray() throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBytes(m_item,0);
	}

	/**
	 * Get one byte value of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public byte getOneByte() throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getOneByte(m_item);
	}

	byte getOneByte(int offset) throws SQLException{
		DBList.getListElement(offset, m_item);
		return DBList.getOneByte(m_item);
	}

	/**
	 * Get the big integer value of untyped List
	 *
	 * @return
	 * @throws SQLException
	 */
	public BigInteger getBigInteger() throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigInteger(m_item);
	}

	BigDecimal getBigDecimal(int offset, int scale) throws SQLException	{
		DBList.getListElement(offset, m_item);
		return DBList.getBigDecimal(m_item,scale);
	}

	BigDecimal getBigDecimal(int offset) throws SQLException	{
		DBList.getListElement(offset, m_item);
		return DBList.getBigDecimal(m_item);
	}

	BigDecimal getBigDecimal(int scale, boolean hasScale) throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigDecimal(m_item, scale);
	}

	/**
	 * Get the big decimal of untyped list
	 *
	 * @return
	 * @throws SQLException
	 */
	public BigDecimal getBigDecimal() throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigDecimal(m_item);
	}

	 // scale and precision
	BigDecimal getBigDecimalScale(int offset, int scale, int precision, boolean bIgnoreZeroScale) throws SQLException 	{
		// An offset of -1 reads from the cursor and advances it; any other offset reads that
		// element and leaves the cursor where it was.
		if(-1 == offset)
			m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		else
			offset = DBList.getListElement(offset, m_item);
		BigDecimal bgDec = DBList.getBigDecimal(m_item);
		if(bgDec == null )
			return null;

		int iMinPrecision = 0;
		BigDecimal tmp = bgDec;
		// get minimum precision based on scale
		while( tmp.compareTo(BigDecimal.ONE) >= 0 )
		{
			tmp = tmp.divide(BigDecimal.TEN);
			iMinPrecision++;
		}

		// Rounds to the requested precision only when it exceeds both the integer digits plus
		// scale and the value's own precision.
		if( precision > (iMinPrecision + scale ) && precision > bgDec.precision())
		{
			MathContext mc = new MathContext(precision);
			bgDec = bgDec.round(mc);
		}

		// Trailing zeros are dropped only from fractional values, so a zero or negative scale is
		// left as it is.
		if( bgDec.scale() > 0) {
			bgDec = bgDec.stripTrailingZeros();
		}

		// A scale of 0 is applied only when bIgnoreZeroScale is set; otherwise the stripped value
		// keeps whatever scale it has.
		if( scale > 0 || (0 == scale && bIgnoreZeroScale))
		{
			// Ties round toward zero: with scale 1, 2.25 becomes 2.2.
			return bgDec.setScale(scale, RoundingMode.HALF_DOWN );
		}
		return bgDec;
	}

	/**
	 * Return the buffer length;
	 * @return
	 */
	public int getLength() {
		return m_item.listBufferEnd;
	}

	/**
	 * get the byte value at current offset
	 * @return
	 */
	public byte getByte() {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getByte(m_item);
	}

	/**
	 * get the date value at current offset
	 * @return
	 */
	public java.util.Date getUtilDate() throws SQLException{
		// The string must be in Timestamp.valueOf form; other text throws
		// IllegalArgumentException.
		String s = getString();
		if(s == null ) return null;
		return  new java.util.Date(Timestamp.valueOf(s).getTime());

	}

	// this method ignore returns null if CyvoDex IRIS stored null pointer for that byte[].
	// Return an empty array if CyvoDex IRIS stored an empty byte[], following JDK convention.
	/**
	 * get the byte array value at current offset
	 * @return
	 */
	public byte[] getBytesXEP() {
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		if(m_item.isNull) return null;

		// An element of one zero byte is read as an empty array, so it is not confused with a null
		// element.
		if(m_item.dataLength == 1 && m_item.buffer[m_item.dataOffset] == 0x00) {
			//empty array.
			return new byte[0];
		}
		return DBList.getByteArray(m_item);
	}

	/**
	 * Get the count of untyped list elements
	 *
	 * @return
	 */
	public final int count() {
		// Any counting failure yields 0, so the array getters then return empty arrays.
		try {
			return DBList.count(m_item.buffer, m_item.listBufferEnd);
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * Get the string array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public String[] getStringArray()  throws SQLException
	{
		// The count covers the whole buffer, not what remains after the cursor, so these array
		// getters expect the cursor at the list start.
		int len = count();
		String[] sArray = new String[len];
		for (int i = 0; i<len;i++) sArray[i] = getString();
		return sArray;
	}

	/**
	 * Get the Integer array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Integer[] getIntWArray() throws SQLException
	{
		int len = count();
		Integer[] sArray = new Integer[len];
		for (int i = 0; i<len;i++) sArray[i] = getInt();
		return sArray;
	}

	/**
	 * Get the int array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public int[] getIntArray()  throws SQLException
	{
		int len = count();
		int[] sArray = new int[len];
		for (int i = 0; i<len;i++) sArray[i] = getInt();
		return sArray;
	}

	/**
	 * Get the Long array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Long[] getLongWArray() throws SQLException
	{
		int len = count();
		Long[] sArray = new Long[len];
		for (int i = 0; i<len;i++) sArray[i] = getLong();
		return sArray;
	}

	/**
	 * Get the long array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public long[] getLongArray() throws SQLException
	{
		int len = count();
		long[] sArray = new long[len];
		for (int i = 0; i<len;i++) sArray[i] = getLong();
		return sArray;
	}

	/**
	 * Get the Short array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Short[] getShortWArray() throws SQLException
	{
		int len = count();
		Short[] sArray = new Short[len];
		for (int i = 0; i<len;i++) sArray[i] = getShort();
		return sArray;
	}

	/**
	 * Get the short array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public short[] getShortArray()  throws SQLException
	{
		int len = count();
		short[] sArray = new short[len];
		for (int i = 0; i<len;i++) sArray[i] = getShort();
		return sArray;
	}

	/**
	 * Get the Double array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Double[] getDoubleWArray()  throws SQLException
	{
		int len = count();
		Double[] sArray = new Double[len];
		for (int i = 0; i<len;i++) sArray[i] = getDouble();
		return sArray;
	}

	/**
	 * Get the double array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public double[] getDoubleArray() throws SQLException
	{
		int len = count();
		double[] sArray = new double[len];
		for (int i = 0; i<len;i++) sArray[i] = getDouble();
		return sArray;
	}

	/**
	 * Get the Float array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Float[] getFloatWArray() throws SQLException
	{
		int len = count();
		Float[] sArray = new Float[len];
		for (int i = 0; i<len;i++) sArray[i] = getFloat();
		return sArray;
	}

	/**
	 * Get the float array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public float[] getFloatArray()  throws SQLException
	{
		int len = count();
		float[] sArray = new float[len];
		for (int i = 0; i<len;i++) sArray[i] = getFloat();
		return sArray;
	}

	/**
	 * Get the date array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Date[] getDateArray()  throws SQLException
	{
		int len = count();
		Date[] sArray = new Date[len];
		for (int i = 0; i<len;i++) sArray[i] = getDate();
		return sArray;
	}

	/**
	 * Get the time array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Time[] getTimeArray()  throws SQLException
	{
		int len = count();
		Time[] sArray = new Time[len];
		for (int i = 0; i<len;i++) sArray[i] = getTime();
		return sArray;
	}

	/**
	 * Get the timestamp array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Timestamp[] getTimestampArray() throws SQLException
	{
		int len = count();
		Timestamp[] sArray = new Timestamp[len];
		for (int i = 0; i<len;i++) sArray[i] = getTimestamp();
		return sArray;
	}

	/**
	 * Get the UtilDate array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public java.util.Date[] getUtilDateArray()  throws SQLException
	{
		int len = count();
		java.util.Date[] sArray = new java.util.Date[len];
		for (int i = 0; i<len;i++) sArray[i] = getUtilDate();
		return sArray;
	}

	/**
	 * Get the bigDecimal array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public BigDecimal[] getBigDecimalArray()  throws SQLException
	{
		int len = count();
		BigDecimal[] sArray = new BigDecimal[len];
		for (int i = 0; i<len;i++) sArray[i] = getBigDecimal();
		return sArray;
	}

	/**
	 * Get the boolean array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public Boolean[] getBooleanWArray() throws SQLException
	{
		int len = count();
		Boolean[] sArray = new Boolean[len];
		for (int i = 0; i<len;i++) sArray[i] = getBoolean();
		return sArray;
	}

	/**
	 * Get the boolean array value
	 *
	 * @return
	 * @throws SQLException
	 */
	public boolean[] getBooleanArray() throws SQLException
	{
		int len = count();
		boolean[] sArray = new boolean[len];
		for (int i = 0; i<len;i++) sArray[i] = getBoolean();
		return sArray;
	}

	/**
	 * Get the byte array value
	 *
	 * @return
	 */
	public byte[] getByteWArray()
	{
		int len = count();
		byte[] sArray = new byte[len];
		for (int i = 0; i<len;i++) sArray[i] = getByte();
		return sArray;
	}

	/**
	 * Get the char array value
	 *
	 * @return
	 */
	public Character[] getCharWArray()
	{
		int len = count();
		Character[] sArray = new Character[len];
		for (int i = 0; i<len;i++) sArray[i] = (char) getByte();
		return sArray;
	}

	@Override
	public String toString()	{
		return DBList.toString(m_item.buffer,m_item.listBufferEnd,m_locale);
    }

	/**
	 * get the next object without OREF support.
	 * @return Object
	 * @throws SQLException
	 */
	public Object getObject() throws SQLException	{
		return getObject(false);
	}
	/**
	 * Get the Object type
	 *
	 * @param supportOREF
	 * @return
	 * @throws SQLException
	 */
	public Object getObject(boolean supportOREF) throws SQLException	{
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getObject(m_item,this.m_locale, supportOREF);
	}

	/**
	 * check if next item is oref string or not, without moving the offset
	 * @return null if not an oref
	 */
	public String getNextOREF()
	{
		String oref = null;
		// The cursor is restored afterwards so that peeking never consumes the element.
		int savedOffset = m_item.nextOffset;  // save offset
			m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);
			if(DBList.isOREF(m_item.type))
			{
				try {
					// A failure while decoding the string is swallowed and the method returns
					// null, the same as for a non-OREF element.
					oref =  DBList.getString(m_item, m_locale);
				} catch (SQLException ex) {
					// do nothing;
				}
			}
			m_item.nextOffset = savedOffset;
		return oref;
	}

}
