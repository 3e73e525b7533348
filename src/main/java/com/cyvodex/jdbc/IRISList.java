package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/// Use this class to convert between Java list objects and CyvoDex IRIS
///  list-encoded buffers.
/// 
/// 
/// <h2>Java Types to IRIS Types</h2> The following table shows the
/// extensions this CyvoDex Java proxy class makes to the
/// mapping of Java types to CyvoDex IRIS internal representations.
///
/// <table border="1" cellspacing="0" cellpadding="0" summary="Mapping of Java types to IRIS list types.">
/// <tr valign="top">
/// <td>Java Type
/// </td>
/// <td>IRIS Type
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>byte[]
/// </td>
/// <td>Binary Bitstream
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>boolean
/// </td>
/// <td>0 or 1
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>short
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>int
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>long
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>BigInteger
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>float
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>double
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>BigDecimal
/// </td>
/// <td>Numeric
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>String
/// </td>
/// <td>Character String
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>char
/// </td>
/// <td>Character String
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>char[]
/// </td>
/// <td>Character String
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>IRISList
/// </td>
/// <td>List structure
/// </td>
/// </tr>
/// </table>
///
/// <h2>CyvoDex IRIS Types to Java Types</h2>
///
/// The following table shows the
/// extensions this CyvoDex Java proxy class makes to the
/// mapping of CyvoDex IRIS internal representation types to Java representation.
///
/// <table border="1" cellspacing="0" cellpadding="0" summary="Mapping of IRIS list types to Java types.">
/// <tr valign="top">
/// <td>IRIS Type
/// </td>
/// <td>Java Type
/// </td>
/// </tr>
/// <tr valign="top">
/// <td>$c(1)
/// </td>
/// <td>null
/// </td>
/// </tr>
/// </table>
///
public class IRISList
{
	// current list item, holding the list buffer
	private ListItem m_item;

	/**
	 * Slot i holds the byte offset where item i+1 starts. Only slots below m_lastIndex are valid.
	 */
	private int[] m_aOffset;

	/**
	 * Capacity of m_aOffset. InitOffsetArray raises it to twice the requested index.
	 */
	private int m_allocatedSize = 100;

	/**
	 * Size of the first buffer and the rounding unit in growBuffer. It doubles on every growth and
	 * must stay a power of two for the mask there.
	 */
	private int m_BucketSize = 1024;

	/**
	 * Bytes of encoded data in use; the backing buffer may be longer.
	 */
	private int m_listSize = 0;

	/**
	 * Scratch space for the bytes after an item while set or remove rewrites it. It is reused
	 * across calls and only grows.
	 */
	byte[] m_tempBuffer = null;

	// keep index in array - this is NOT zero-based
	private int m_lastIndex;

	/**
	 * Index of the item last decoded into m_item.
	 */
	private int m_currentIndex;

	/**
	 * Default Constructor
	 */
	public IRISList()
	{
		m_item = null;
		m_lastIndex = 0;
		m_currentIndex = 0;

		m_aOffset = new int[m_allocatedSize];
	}

	/**
	 * Copies only the used bytes, so the two lists do not share a buffer. The offset cache is not
	 * copied and starts empty.
	 */
	public IRISList(IRISList list)
	{
		if (null != list.m_item)
		{
			byte[] buffer = new byte[list.m_listSize];
			System.arraycopy(list.m_item.buffer, 0, buffer, 0, list.m_listSize);
			m_item = new ListItem(buffer, list.m_listSize);
			m_listSize = list.m_listSize;
			m_item.listBufferEnd = 0;
		}
		else
		{
			m_item = null;
			m_listSize = 0;
		}
		
		m_lastIndex = 0;
		m_currentIndex = 0;

		m_aOffset = new int[m_allocatedSize];
	}

	/**
	 * length is taken as the encoded size, so any bytes of buffer beyond it are ignored.
	 */
	public IRISList(byte[] buffer, int length)
	{
		m_item = new ListItem(buffer, length);
		m_item.listBufferEnd = 0;
		
		m_lastIndex = 0;
		m_listSize = length;
		m_currentIndex = 0;

		m_aOffset = new int[m_allocatedSize];
	}

	// get by index, index starts with 1
	public Object get(int index)
	{
		// Indexes start at 1. An index below 1 or past the last item throws
		// IndexOutOfBoundsException.
		m_currentIndex = getItem(index);

		// process the result
		if (m_item.isNull)
		{
			// Type -1 is the one-byte $c(1) element, which maps to Java null. Other empty elements
			// come back as an empty byte array.
			if (-1 == m_item.type)
				return null;

			// empty list
			return new byte[0];
		}

		if (m_item.dataLength < 0)
			return null;
		
		Object ret = null;
		
		try
		{
			long longValue;
			switch (m_item.type)
			{
			// The Java type returned depends on the stored type. Integers that fit in 32 bits come
			// back as Integer, e.g. 5 gives Integer and 2^31 gives Long.
			case 1:
				// byte array
				byte[] NewArray = new byte[m_item.dataLength];
				System.arraycopy(m_item.buffer, m_item.dataOffset, NewArray, 0, m_item.dataLength);
				ret = NewArray;
				break;
			case 2:
				// character string
				ret = DBList.getString(m_item, null);
				break;
			case 4:
			case 5:
				// 64-bit integer
				longValue = DBList.getLong(m_item);
				// cast to a smaller type (int) if possible
				if (longValue == (int)longValue)
					ret = (int)longValue;
				else
					ret = longValue;
				break;
			case 6:
			case 7:
				ret = DBList.getBigDecimal(m_item);
				break;
			case 8:
				ret = DBList.getDouble(m_item);
				break;
			default:
				throw new SQLException("Incorrect list format, unknown type: " + m_item.type, "S1000");
			}
			return ret;
		}
		catch (SQLException e)
		{
			// decoding failed or the list format is unknown
			throw new RuntimeException(e);
		}
	}
	
	public IRISList getList(int index)
	{
		// The element must decode as a byte array, as a nested list added through add(IRISList)
		// does.
		byte[] bytes = (byte[]) get(index);
		return new IRISList(bytes, bytes.length);
	}
	
	// similar to add() but when list is not allocated
	private void addNull()
	{
		// A single length byte of 1 with no type or data encodes the null element $c(1).
		checkBufferSize(1);
		m_item.buffer[m_listSize++] = 1; // $c(1)
	}
	
	// similar to add() but when list is not allocated
	private void addEmpty()
	{
		// Length byte 2 followed by type byte 1, with no data.
		checkBufferSize(2);
		m_item.buffer[m_listSize++] = 2;
		m_item.buffer[m_listSize++] = 1;
	}
	
	// integer
	private void add(Integer value)
	{
		if (value == null)
			addNull();
		else
		{
			// Reserves the largest size an int element can take before the encoder writes in
			// place.
			checkBufferSize(6);
			try
			{
				m_listSize = DBList.setInt(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// value is an integer. Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// 16 bit integer
	private void add(Short value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(4);
			try
			{
				m_listSize = DBList.setShort(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// value is an integer. Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// string
	private void add(String value)
	{
		if (value == null)
			addNull();
		else if (0 == value.length())
			addEmpty();
		else
		{
			// estimate is double the length, we're assuming it will be unicode,
			// plus the bytes for the length and the type marker
			int length =value.length() * 2;
			// Example: "abc" gives length 6, one length byte and one type byte, so 8 bytes are
			// reserved.
			checkBufferSize(length + getBytesForLength(length) + 1);
			m_listSize = DBList.setString(m_item.buffer, m_listSize, value, null, true);
		}
	}

	// long
	private void add(Long value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(10);
			try
			{
				m_listSize = DBList.setLong(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// value is an long, or integer. Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// double
	private void add(Double value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(10);
			m_listSize = DBList.setDouble(m_item.buffer, m_listSize, value);
		}
	}

	// float -> convert to double
	private void add(Float value)
	{
		// Only reached from add(Object), which has already handled null.
		double d = value;
		add(d);
	}

	// byte array
	private void add(byte[] value)
	{
		if (null == value)
			addNull();
		else
			add(value, value.length);
	}

	// byte array
	private void add(byte[] value, int length)
	{
		if (null == value)
			addNull();
		else if (0 == length)
			addEmpty();
		else
		{
			// Room for the data, its length prefix and the type byte.
			checkBufferSize(length + getBytesForLength(length) + 1);
			m_listSize = DBList.setByteArray(m_item.buffer, m_listSize, value, length);
		}
	}

	// add nested $lb
	private void add(IRISList list)
	{
		// A list with no buffer becomes an empty element. Otherwise its encoded bytes become one
		// binary element that getList can reopen.
		if (null == list)
			addNull();
		else  if (null == list.m_item)
			addEmpty();
		else
		{
			// get size
			add(list.m_item.buffer, list.m_listSize);
		}
	}

	// boolean (BIT)
	private void add(Boolean value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(4);
			try
			{
				m_listSize = DBList.setBoolean(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// BigInteger
	private void add(BigInteger value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(11);
			try
			{
				m_listSize = DBList.setBigInteger(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// BigDecimal
	private void add(BigDecimal value)
	{
		if (value == null)
			addNull();
		else
		{
			checkBufferSize(11);
			try
			{
				m_listSize = DBList.setBigDecimal(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e)
			{
				// Should never happen
				throw new RuntimeException(e);
			}
		}
	}

	// add an object
	public void add(Object value)
	{
		// Null appends a null element. Each cast below picks a private overload at compile time,
		// not this method. char[] and Character are stored as strings. Any other type throws
		// IllegalArgumentException.
		if (value == null)
		{
			addNull();
			return;
		}
		
		if (value instanceof String)
			add((String) value);
		else if (value instanceof Integer)
			add((Integer) value);
		else if (value instanceof Double)
			add((Double) value);
		else if (value instanceof Float)
			add((Float) value);
		else if (value instanceof byte[])
			add((byte[]) value);
		else if (value instanceof char[])
			add(new String((char[])value));
		else if (value instanceof BigDecimal)
			add((BigDecimal) value);
		else if (value instanceof Long)
			add((Long) value);
		else if (value instanceof BigInteger)
			add((BigInteger) value);
		else if (value instanceof Short)
			add((Short) value);
		else if (value instanceof Character)
			add(value.toString());
		else if (value instanceof Boolean)
			add((Boolean) value);
		else if (value instanceof IRISList)
			add((IRISList) value);
		else
			throw new IllegalArgumentException("Type out of range: " + value.getClass().getName());
	}
	
	/**
	 * Each element is appended separately, not as one nested list.
	 */
	public void add(Object[] array)
	{
		for (int i = 0; i < array.length; i++)
			add(array[i]);
	}
	
	@SuppressWarnings("rawtypes")
	public void add(Collection collection)
	{
		Iterator it = collection.iterator();
		while(it.hasNext())
			add( it.next() );
	}
	
	// set value in index without cloning whole array
	public void set(int index, Object value)
	{
		// Cuts the list at index and saves the tail, appends value, then restores the tail.
		// Indexes past the end are padded with null elements. Example: a 2-item list after set(5,
		// x) holds nulls at 3 and 4.
		int extra = copyExtraForSet(index, true);
		add(value);
		applyExtra(extra);
	}

	// set value in index without cloning whole array
	public void set(int index, Object[] value)
	{
		// A null array stores a null element. An empty array leaves the list unchanged. Otherwise
		// the array's elements replace the one item, so count grows by length - 1.
		if (null == value)
		{
			Object nullValue = null; 
			set(index, nullValue);
			return;
		}
		
		if (value.length > 0)
		{
			int extra = copyExtraForSet(index, true);
			add(value);
			applyExtra(extra);
		}
	}
	
	// size of the encoded list in bytes
	public int size()
	{
		// Byte length, not the number of items; see count().
		return m_listSize;
	}

	/**
	 * Walks every item; runs in linear time. moveTo and next turn the out-of-range exception at
	 * the end into false.
	 */
	public int count()
	{
		int n = 0;

		if (m_listSize > 0)
		{
			if (moveTo(1))
			{
				n++;
				while (next())
				{
					n++;
				}
			}
		}

		return n;
	}

    private boolean moveTo(int index) {
        try {
            m_currentIndex = getItem(index);
            return m_currentIndex >= index;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean next() {
        try {
            m_currentIndex = getItem(m_currentIndex + 1);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

	public void clear()
	{
		// reset all indexes and offsets
		m_listSize = 0;
		// The buffer and offset array stay allocated for reuse.
		m_lastIndex = 0;
		m_currentIndex = 0;
		if (null != m_item)
			m_item.nextOffset = 0;
	}

	public boolean remove(int index)
	{
		// An index that does not exist makes getItem throw, which the catch turns into false.
		if (0 == m_listSize)
			return false;

		try
		{
			getItem(index);

			// This leaves m_listSize at the start of the item, so restoring the tail afterwards
			// drops the item.
			int extra = copyExtraForSet(index, false);

			int oldOffset = m_item.nextOffset;

			if (1 == index)
			{
				m_currentIndex = 0;
				m_item.nextOffset = 0;
			}
			else
				m_currentIndex = getItem(index - 1);

			m_listSize -= (oldOffset - m_item.nextOffset);

			applyExtra(extra);

			// Cached offsets past the removed item no longer hold, so the cache is cut back.
			if (m_lastIndex > m_currentIndex)
				m_lastIndex = m_currentIndex;

			if ((0 != extra) || (m_currentIndex >= (index - 1)))
				return true;

			return false;
		}
		catch (RuntimeException e)
		{
			// After a failure the offset cache is discarded and rebuilt on the next access.
			m_lastIndex = 0;
			m_currentIndex = 0;
			return false;
		}
	}

	// return new list with elements between "from" and "to"
	public IRISList subList(int from, int to)
	{
		// from and to are 1-based and inclusive. After getItem(k), nextOffset is just past item k,
		// so subList(2,3) copies from the end of item 1 to the end of item 3.
		if (from > to)
			throw new IndexOutOfBoundsException();

		int fromOffset;

		if (from <= 1)
			fromOffset = 0;
		else
		{
			getItem(from - 1);
			fromOffset = m_item.nextOffset;
		}

		m_currentIndex = getItem(to);

		int toOffset = m_item.nextOffset;

		int len = toOffset - fromOffset;

		byte[] newList = new byte[len];

		System.arraycopy(m_item.buffer, fromOffset, newList, 0, len);

		return new IRISList(newList, len);
	}

	// return Object[] representing the $lb
	public Object[] toArray()
	{
		// count() runs first so the array can be sized; each get then decodes one item.
		int n = count();
		if (0 == n)
			return new Object[0];

		Object[] a = new Object[n];

		for (int i = 1; i <= n; i++)
			a[i - 1] = get(i);

		return a;
	}

    public ArrayList<Object> toList()
    {
        ArrayList<Object> al = new ArrayList<Object>();
        if (null == m_item || m_listSize <= 0)
            return al;

        // Stops once the last item read ends at m_listSize.
        for (int i = 1;;i++)
        {
            al.add(get(i));
            if (m_listSize <= m_item.nextOffset)
                break;
        }
        return al;
    }
	
	/**
	 * Compares encoded bytes, so equal values encoded differently are not equal.
	 */
	public boolean equals(Object list)
	{
		if (! (list instanceof IRISList))
			return false;

		if (((IRISList)list).m_listSize != m_listSize)
			return false;
		
		if (0 == m_listSize)
			return true;

		if (null == m_item)
			return null == ((IRISList)list).m_item;
		
		return ByteBuffer.wrap(m_item.buffer, 0, m_listSize).equals(ByteBuffer.wrap(((IRISList)list).m_item.buffer, 0, m_listSize));
	}

	/**
	 * Equal lists have equal byte sizes, so this agrees with equals.
	 */
	public int hashCode()
	{
		return m_listSize;
	}

	/// Convert an IRIS POSIX time value
	/// into a JDBC TIMESTAMP (or <b>java.sql.Timestamp</b> value).
	/// @return A JDBC <b>TIMESTAMP</b> value.
	public static java.sql.Timestamp PosixToTimestamp(long PosixValue, Calendar calendar)
	{
		return ValidateNFormat.TimestampFromPosix(PosixValue, calendar);
	}

	/// Convert a JDBC TIMESTAMP value
	/// into an CyvoDex IRIS POSIX time value.
	/// @return A 64-bit integer value representing IRIS intrinsic POSIX time.
	public static long TimestampToPosix (java.sql.Timestamp Value, Calendar calendar)
	{
		return ValidateNFormat.PosixFromTimestamp(Value, calendar);
	}

	/// Convert a HOROLOG date value
	/// into a JDBC DATE value (a <b>java.sql.Date</b> value).
	/// @return A JDBC <b>DATE</b>.
	public static java.sql.Date HorologToDate (int HorologValue, Calendar calendar)
	{
		return ValidateNFormat.DateFromHorolog(HorologValue, calendar);
	}

	/// Convert a JDBC DATE value
	/// into an CyvoDex IRIS HOROLOG value.
	/// @return An integer value representing a $horolog value.
	public static int DateToHorolog (java.sql.Date value, Calendar calendar)
	{
		return ValidateNFormat.HorologFromDate(value.getTime(), calendar);
	}

	/// Convert a HOROLOG time value
	/// into a JDBC TIME (or java.sql.Time) value.
	/// @return A JDBC <b>TIME</b> value.
	public static java.sql.Time HorologToTime(int HorologValue, Calendar calendar)
	{
		return ValidateNFormat.TimeFromHorolog(HorologValue, calendar);
	}

	/// Convert a JDBC TIME value (or a java.sql.Time value) into an CyvoDex IRIS time value.
	/// @return An <b>Integer</b> representing IRIS time value.
	public static int TimeToHorolog (java.sql.Time value, Calendar calendar)
	{
		return ValidateNFormat.HorologFromTime(value.getTime(), calendar);
	}

	/// Print the contents of a list in the human-readable form CyvoDex IRIS uses: that is, a string starting with
	/// "$lb(" and delimited by ","'s and ")".
	/// @return Human-readable string e.g. "$lb(99,1)".
	public String toString()
	{
		if (null == m_item)
			return "$lb()";

		return DBList.toString(m_item.buffer, m_listSize, null);
	}

	/**
	 * Scans forward from the last cached offset, recording start offsets. On return m_item holds
	 * item index and nextOffset points past it.
	 */
	private int getItem(int index)
	{
		if ((index < 1) || (null == m_item) || (0 == m_listSize))
			throw new IndexOutOfBoundsException();

		int i;

		// set up array
		InitOffsetArray(index);

		int k = m_lastIndex;

		for (i = k; i < index; i++)
		{
			m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);
			// Stepping to or past m_listSize means item i+1 does not exist.
			if (m_item.nextOffset >= m_listSize)
				throw new IndexOutOfBoundsException();
			m_aOffset[i] = m_item.nextOffset;
			m_lastIndex = i + 1;
		}

		if (m_lastIndex < index)
			throw new IndexOutOfBoundsException();

		// skip to item
		m_item.nextOffset = DBList.getListElement(m_item.nextOffset, m_item);

		return index;
	}

	/**
	 * Positions nextOffset at the start of the nearest item already cached, at or before index.
	 * Example: index 150 with 100 slots grows the array to 300.
	 */
	private void InitOffsetArray(int index)
	{
		if (index > m_allocatedSize)
		{
			int n = m_allocatedSize;

			// double what it takes to get to index
			m_allocatedSize = index * 2;

			int[] newArray = new int[m_allocatedSize];
			System.arraycopy(m_aOffset, 0, newArray, 0, n);
			m_aOffset = newArray;
		}

		// set up item
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);

		if (0 == m_lastIndex)
		{
			// 1st item in array
			m_lastIndex = 1;
			m_aOffset[0] = 0;
			m_item.nextOffset = 0;
		}
		else if (index < m_lastIndex)
			m_item.nextOffset = m_aOffset[index - 1];
		else
			m_item.nextOffset = m_aOffset[m_lastIndex - 1];
	}

	// local utilities to add items on the object
	private void checkBufferSize(int additional)
	{
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);

		if ((m_listSize + additional) > m_item.buffer.length)
			growBuffer(m_listSize + additional);
	}

	/**
	 * Example: needed 1500 with bucket 1024 gives 1500 + 93 + 1023 masked to 2048, and the bucket
	 * becomes 2048.
	 */
	private void growBuffer(int needed)
	{
		// allocate what we need plus 1/16, rounded up to the bucket size
		needed = (needed + (needed >> 4) + m_BucketSize - 1) & ~(m_BucketSize - 1);

		// grow the bucket for the next allocation
		m_BucketSize = m_BucketSize * 2;

		// Rounding overflows int before the array is allocated, leaving a negative size.
		if (needed < 0) { //overflowed 2^31-1
			throw new RuntimeException("Exceeded maximum amount of memory that can be allocated for a given row.");
		}

		byte[] a = new byte[needed];
		System.arraycopy(m_item.buffer, 0, a, 0, m_listSize);

		m_item.buffer = a;
	}

	// returns space taken by the length, extended length or extended length+size
	private int getBytesForLength(int len)
	{
		// 1 byte while len + 1 is below 255, 3 below 65536, else 7. Example: 300 needs 3.
		if (++len < 255)
			return 1;
		if (len < 65536)
			return 3;
		else
			return 7;
	}

	// moves the bytes following the item at index to temp so the item can be replaced
	private int copyExtraForSet(int index, boolean bAddNull)
	{
		// Returns the byte length of the tail saved in m_tempBuffer. m_listSize and nextOffset are
		// left at the start of item index.
		if (index < 1)
			throw new IndexOutOfBoundsException();

		// Offsets at or after index shift once the item is replaced, so they are dropped from the
		// cache.
		if (index < m_lastIndex)
			m_lastIndex = index - 1;

		// set up item
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);

		// temp buffer
		int tempSize = m_BucketSize;
		// The temp buffer must hold a tail as long as the whole list.
		if (m_listSize > m_BucketSize)
			tempSize = m_listSize;

		if ((null == m_tempBuffer) || (m_tempBuffer.length < tempSize))
			m_tempBuffer = new byte[tempSize];

		InitOffsetArray(index);

		int k = m_lastIndex;

		// get the current item
		for (int i = k; i < index; i++)
		{
			// Past the end: set pads with nulls so the new item lands at index; remove just stops.
			if (m_listSize <= m_item.nextOffset)
			{
				if (!bAddNull)
					break;
				else
				{
					// add null to the list
					addNull();
					m_item.nextOffset = m_listSize;
				}
			}
			else
				m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);
			m_aOffset[i] = m_item.nextOffset;
			m_lastIndex = i + 1;
		}

		// start of the item at index
		int savedOffset = m_item.nextOffset;

		// get next record
		if (m_item.nextOffset < m_listSize)
			m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);

		int n = m_listSize - m_item.nextOffset;

		// copies the data following the item to temp
		System.arraycopy(m_item.buffer, m_item.nextOffset, m_tempBuffer, 0, n);

		// reset buffer to beginning of item
		m_listSize = savedOffset;
		m_item.nextOffset = savedOffset;

		return n;
	}

	/**
	 * Appends the saved tail after whatever was written at m_listSize. Growing the buffer does not
	 * touch m_tempBuffer.
	 */
	private void applyExtra(int extra)
	{
		if (extra > 0)
		{
			// make space
			checkBufferSize(extra);

			System.arraycopy(m_tempBuffer, 0, m_item.buffer, m_listSize, extra);
			m_listSize += extra;
		}
	}

	// return buffer as byte array
	byte[] getBuffer()
	{
		// The whole backing array is returned; only the first size() bytes are list data.
		if (null == m_item)
			return null;
		else
			return m_item.buffer;
	}
}
