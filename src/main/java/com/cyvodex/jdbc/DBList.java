/*
 * Encodes and decodes the items of a length-prefixed list held in a byte array. Each writer takes
 * a buffer and an offset, writes one item and returns the offset after it, so calls chain to build
 * a list; the caller sizes the buffer, as nothing here grows it. A reader first runs
 * getListElement to fill a ListItem with the item's type, data offset and length, then a typed
 * getter converts that item between text, integer, scaled decimal and double forms as needed.
 * Integers and decimals store only the low bytes that differ from the sign, and the type byte
 * carries the sign.
 */
package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The list-item codec. An item is a length prefix (one byte L counting the whole item; the byte 01
 * alone; 00 lo hi, a count of the type byte and data; or 00 00 00 and a 4-byte count, all
 * little-endian), a type byte (ValidateNFormat.ITEM_*, or an OREF type) and the data.
 */
class DBList {

	// object references: their text coded as in ITEM_ASCII / ITEM_UNICODE
	private static final byte OREF = 25;
	private static final byte OREF_UNICODE = 26;

	/**
	 * Decodes the item at offset into item (type, absolute dataOffset, dataLength; isNull when it
	 * has no data) and returns the offset of the next item. item.nextOffset is left alone.
	 */
	static int getListElement(int offset, ListItem item) {
		byte[] b = item.buffer;
		// The first byte selects the prefix form: 1 is the undefined item, any other nonzero value
		// is the whole item length, and 0 leads to a longer count.
		int len = b[offset] & 0xFF, head;
		if (len == 1) {
			head = 1;
			len = 0;
			item.type = ValidateNFormat.ITEM_UNDEF;
		} else {
			if (len != 0) {
				// In the short form L counts itself and the type byte, so an item starting 05 has
				// its type at offset + 1 and 3 data bytes.
				head = 2;
				len -= 2;
			} else if ((len = BufferUtils.get2ByteIntRaw(b, offset + 1)) != 0) {
				head = 4;
				len--;
			} else {
				// A zero 2-byte count marks the widest form, whose 4-byte count at offset + 3 also
				// includes the type byte.
				head = 8;
				len = read4ByteInt(b, offset + 3) - 1;
			}
			item.type = b[offset + head - 1];
		}
		item.dataOffset = offset + head;
		item.dataLength = len;
		// An item with no data bytes, the undefined one included, reads as SQL null in every
		// getter.
		item.isNull = len == 0;
		return offset + head + len;
	}

	static int Next(byte[] buffer, int offset) {
		return getListElement(offset, new ListItem(buffer));
	}

	// out[0]: data length, out[1]: bytes from the item's start to its data
	static void getDataLengthAndOffset(byte[] buffer, int offset, int[] out) {
		ListItem it = new ListItem(buffer);
		getListElement(offset, it);
		out[0] = it.dataLength;
		out[1] = it.dataOffset - offset;
	}

	static int count(byte[] buffer, int length) {
		int n = 0;
		// Stops once the offset reaches length, so a last item that runs past length is still
		// counted.
		for (int o = 0; o < length; o = Next(buffer, o))
			n++;
		return n;
	}

	static boolean isOREF(byte type) {
		return type == OREF || type == OREF_UNICODE;
	}

	// ----- writing: each setter writes one item at offset and returns the offset after it

	// the length prefix and type byte of an item of len data bytes, shortest form; returns the data offset
	private static int header(byte[] b, int off, int len, byte type) {
		// Below 254 data bytes a one-byte L of len + 2 is used. Up to 65534 bytes the count is len
		// + 1 in two bytes, so 300 bytes give 00 2D 01. Longer data gets 00 00 00 and a 4-byte len
		// + 1, matching the three branches of getListElement.
		if (len < 254)
			b[off++] = (byte) (len + 2);
		else {
			b[off] = 0;
			if (len < 65535) {
				stuffRawInt(b, off + 1, len + 1, 2);
				off += 3;
			} else {
				stuffRawInt(b, off + 1, 0, 2);
				stuffRawInt(b, off + 3, len + 1, 4);
				off += 7;
			}
		}
		b[off] = type;
		return off + 1;
	}

	private static int put(byte[] dst, int off, byte type, byte[] src, int srcOffset, int len) {
		off = header(dst, off, len, type);
		System.arraycopy(src, srcOffset, dst, off, len);
		return off + len;
	}

	static int setByteArray(byte[] dst, int off, byte[] src, int len) {
		return put(dst, off, ValidateNFormat.ITEM_ASCII, src, 0, len);
	}

	static int setByteArray(byte[] dst, int off, byte[] src, int srcOffset, int len) {
		return put(dst, off, ValidateNFormat.ITEM_ASCII, src, srcOffset, len);
	}

	static int appendByteArray(byte[] dst, int off, byte[] src, int start, int len) {
		// A zero length goes to the empty item, which getters read as an empty value and not as
		// null.
		return len == 0 ? stuffEmptyString(dst, off) : put(dst, off, ValidateNFormat.ITEM_ASCII, src, start, len);
	}

	// the empty string and the empty byte array: 03 01 00
	static int stuffEmptyString(byte[] b, int off) {
		return empty(b, off, ValidateNFormat.ITEM_ASCII);
	}

	/**
	 * The one zero data byte keeps the item from reading as null, which a header of length 0 would
	 * do; getString and getByteArray map that single 0 back to an empty value.
	 */
	private static int empty(byte[] b, int off, byte type) {
		b[off] = 3;
		b[off + 1] = type;
		b[off + 2] = 0;
		return off + 3;
	}

	// the one-byte item 01
	static int setUndefined(byte[] b, int off) {
		b[off] = 1;
		return off + 1;
	}

	static int setString(byte[] b, int off, String s, String locale, boolean isUnicodeServer) {
		return text(b, off, s, locale, isUnicodeServer, ValidateNFormat.ITEM_ASCII, ValidateNFormat.ITEM_UNICODE);
	}

	static int setOref(byte[] b, int off, String s, String locale, boolean isUnicodeServer) {
		return text(b, off, s, locale, isUnicodeServer, OREF, OREF_UNICODE);
	}

	// UTF-16LE for a Unicode server, else the locale's bytes (ISO-8859-1 when null)
	private static int text(byte[] b, int off, String s, String locale, boolean unicode, byte narrow, byte wide) {
		// The empty check comes first because an empty String would otherwise give zero data bytes
		// and read back as null.
		if (s.isEmpty())
			return empty(b, off, narrow);
		// When the server is not Unicode and locale is null, ISO-8859-1 is used, and
		// String.getBytes replaces characters that the charset cannot hold instead of failing.
		byte[] data = s.getBytes(unicode ? StandardCharsets.UTF_16LE : charset(locale));
		return put(b, off, unicode ? wide : narrow, data, 0, data.length);
	}

	static int setInt(byte[] b, int off, int value) throws SQLException {
		return setLong(b, off, value);
	}

	static int setShort(byte[] b, int off, short value) throws SQLException {
		return setLong(b, off, value);
	}

	static int setBoolean(byte[] b, int off, boolean value) throws SQLException {
		return setLong(b, off, value ? 1 : 0);
	}

	static int setLong(byte[] b, int off, long value) throws SQLException {
		// The mantissa is written first, at off + 2, because the prefix byte depends on its length
		// n: 300 gives n = 2 and the item 04, type, 2C 01.
		int n = mantissa(b, off + 2, value);
		b[off] = (byte) (n + 2);
		b[off + 1] = value < 0 ? ValidateNFormat.ITEM_NEGINT : ValidateNFormat.ITEM_POSINT;
		return off + 2 + n;
	}

	static int setBigInteger(byte[] b, int off, BigInteger value) throws SQLException {
		// Values that fit in 63 bits plus the sign go as plain integers; wider ones become a
		// decimal, which may lose low digits to the rounding in setBigDecimal.
		return value.bitLength() < 64 ? setLong(b, off, value.longValue()) : setBigDecimal(b, off, new BigDecimal(value));
	}

	// exponent byte (value = mantissa x 10^exponent), then the mantissa as an integer's data
	static int setBigDecimal(byte[] b, int off, BigDecimal value) throws SQLException {
		// at most 8 mantissa bytes: a longer unscaled value is rounded until it fits
		for (int p = 19; value.unscaledValue().bitLength() > 63; p--)
			value = value.round(new MathContext(p, RoundingMode.HALF_UP));
		// The range keeps minus the scale within a signed byte, so a scale of 128 is written as
		// the exponent -128.
		if (value.scale() > 128 || value.scale() < -127)
			throw new SQLException("Numeric value out of range: " + value, "22003");
		// After the loop the unscaled value fits a long. For 12.345 the unscaled value is 12345
		// and the scale 3, so the item is 05, type, FD, 39, 30.
		long m = value.unscaledValue().longValue();
		int n = mantissa(b, off + 3, m);
		b[off] = (byte) (n + 3);
		b[off + 1] = m < 0 ? ValidateNFormat.ITEM_NEGNUM : ValidateNFormat.ITEM_POSNUM;
		b[off + 2] = (byte) -value.scale();
		return off + 3 + n;
	}

	static int setDouble(byte[] b, int off, double value) {
		b[off] = 10;
		b[off + 1] = ValidateNFormat.ITEM_DOUBLE;
		// Always 10 bytes: the prefix, the type and all 8 bytes of the IEEE bit pattern, low byte
		// first.
		putLong(b, off + 2, Double.doubleToLongBits(value), 8);
		return off + 10;
	}

	// the little-endian bytes of v, less the high ones that only repeat its sign (at least one);
	// the item type carries the sign
	private static int mantissa(byte[] b, int off, long v) {
		// Drops high bytes equal to the sign byte and keeps at least one: 300 keeps 2C 01, 128
		// keeps 80 and -129 keeps 7F. These read back correctly only because toLong extends with
		// 0x00 or 0xFF according to the type.
		int n = 8;
		while (n > 1 && (byte) (v >> (n - 1) * 8) == (byte) (v >> 63))
			n--;
		putLong(b, off, v, n);
		return n;
	}

	private static void putLong(byte[] b, int off, long v, int len) {
		for (int i = 0; i < len; i++)
			b[off + i] = (byte) (v >> i * 8);
	}

	static void stuffRawInt(byte[] b, int off, int value, int len) {
		putLong(b, off, value, len);
	}

	static int read4ByteInt(byte[] b, int off) {
		return BufferUtils.get4ByteIntRaw(b, off);
	}

	// ----- reading: getters look at isNull first; null gives null, 0 or false

	// len little-endian bytes, extended with 0xFF when neg, else 0x00
	private static long toLong(byte[] b, int off, int len, boolean neg) {
		// Starting from all ones for a negative value restores the dropped sign bytes, so 7F read
		// as negative becomes -129.
		long v = neg ? -1 : 0;
		while (len > 0)
			v = v << 8 | b[off + --len] & 0xFF;
		return v;
	}

	static String getString(ListItem it, String locale) throws SQLException {
		if (it.isNull)
			return null;
		byte[] b = it.buffer;
		int off = it.dataOffset, len = it.dataLength;
		switch (it.type) {
		case 1:
		case OREF:
			// The single byte 0 is the empty-string item; other text is decoded with the locale's
			// charset, or ISO-8859-1 when locale is null.
			return len == 1 && b[off] == 0 ? "" : new String(b, off, len, charset(locale));
		case 2:
		case OREF_UNICODE:
			return new String(b, off, len, StandardCharsets.UTF_16LE);
		case 4:
		case 5:
			return Long.toString(getLong(it));
		case 6:
		case 7:
			return getBigDecimal(it).toPlainString();
		case 8:
			double d = getDouble(it);
			// Finite doubles print without an exponent, so 1e10 gives 10000000000 and not 1.0E10;
			// NaN and the infinities keep Double.toString.
			return Double.isFinite(d) ? BigDecimal.valueOf(d).toPlainString() : Double.toString(d);
		default:
			throw new SQLException("Incorrect list format, unknown type: " + it.type, "S1000");
		}
	}

	// cut to length chars when length > 0
	static String getString(ListItem it, String locale, int length) throws SQLException {
		String s = getString(it, locale);
		return s != null && length > 0 && s.length() > length ? s.substring(0, length) : s;
	}

	static BigDecimal getBigDecimal(ListItem it) throws SQLException {
		if (it.isNull)
			return null;
		byte[] b = it.buffer;
		switch (it.type) {
		case 4:
		case 5:
			return BigDecimal.valueOf(getLong(it));
		case 6:
		case 7:
			// The first data byte is the exponent and the rest is the mantissa, read as negative
			// for type 7, so the 12.345 written by setBigDecimal comes back with scale 3.
			return BigDecimal.valueOf(toLong(b, it.dataOffset + 1, it.dataLength - 1, it.type == 7), -b[it.dataOffset]);
		case 8:
			return BigDecimal.valueOf(getDouble(it));
		}
		// numeric text; "" is 0
		String s = getString(it, null).trim();
		// An unknown type has already failed inside getString with S1000; text that is not a
		// number fails here with 22018.
		try {
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid numeric value: " + s, "22018");
		}
	}

	static BigDecimal getBigDecimal(ListItem it, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(it);
		// Rounds HALF_UP, so 2.345 at scale 2 gives 2.35; a null item stays null.
		return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
	}

	static BigInteger getBigInteger(ListItem it) throws SQLException {
		BigDecimal d = getBigDecimal(it);
		return d == null ? null : d.toBigInteger();
	}

	static long getLong(ListItem it) throws SQLException {
		if (it.isNull)
			return 0;
		if (it.type == 4 || it.type == 5)
			return toLong(it.buffer, it.dataOffset, it.dataLength, it.type == 5);
		// A double is truncated toward zero, so 2.9 gives 2. A decimal drops its fraction through
		// longValue, and text is parsed as a decimal first.
		return it.type == 8 ? (long) getDouble(it) : getBigDecimal(it).longValue();
	}

	static int getInt(ListItem it) throws SQLException {
		// This narrowing cast, like those in getShort and getOneByte, keeps only the low bits, so
		// 4294967297 read as an int is 1.
		return (int) getLong(it);
	}

	static short getShort(ListItem it) throws SQLException {
		return (short) getLong(it);
	}

	static byte getOneByte(ListItem it) throws SQLException {
		return (byte) getLong(it);
	}

	static byte getByte(ListItem it) {
		try {
			return getOneByte(it);
		} catch (SQLException e) {
			// getByte declares no checked exception, so a conversion failure surfaces as a
			// RuntimeException that wraps it.
			throw new RuntimeException(e);
		}
	}

	static double getDouble(ListItem it) throws SQLException {
		if (it.isNull)
			return 0;
		if (it.type == 8)
			return Double.longBitsToDouble(toLong(it.buffer, it.dataOffset, 8, false));
		return it.type == 4 || it.type == 5 ? getLong(it) : getBigDecimal(it).doubleValue();
	}

	static float getFloat(ListItem it) throws SQLException {
		return (float) getDouble(it);
	}

	static boolean getBoolean(ListItem it) throws SQLException {
		// Any nonzero value is true, 0.5 included; the null item and text that reads as 0 are
		// false.
		return getDouble(it) != 0;
	}

	// the data bytes, whatever the type; the item 03 01 00 holds an empty array
	static byte[] getByteArray(ListItem it) {
		if (it.isNull)
			return null;
		if (it.type == 1 && it.dataLength == 1 && it.buffer[it.dataOffset] == 0)
			return new byte[0];
		// Every other item gives a copy of its stored data bytes, with no charset or number
		// decoding.
		return BufferUtils.copyByteArray(it.buffer, it.dataOffset, it.dataLength);
	}

	// cut to length bytes when length > 0
	static byte[] getBytes(ListItem it, int length) {
		byte[] b = getByteArray(it);
		return b != null && length > 0 && b.length > length ? BufferUtils.copyByteArray(b, 0, length) : b;
	}

	// 1/2 String, 4/5 Long, 6/7 BigDecimal, 8 Double, OREF an IRISOREF when asked for, else String
	static Object getObject(ListItem it, String locale, boolean supportOREF) throws SQLException {
		if (it.isNull)
			return null;
		// The OREF check runs before the type switch; without supportOREF an OREF item falls to
		// the default and comes back as its String.
		if (supportOREF && isOREF(it.type))
			return new IRISOREF(getString(it, locale));
		switch (it.type) {
		case 4:
		case 5:
			return getLong(it);
		case 6:
		case 7:
			return getBigDecimal(it);
		case 8:
			return getDouble(it);
		default:
			return getString(it, locale);
		}
	}

	// ----- dates and times: ODBC text, or numbers read as $H when in its range, else as posix

	private static boolean isHorolog(long v) {
		return v >= -672045L && v <= 2980013L;
	}

	private static boolean isInteger(ListItem it) {
		return it.type == 4 || it.type == 5;
	}

	static java.sql.Date getDate(ListItem it, Calendar cal) throws SQLException {
		if (it.isNull)
			return null;
		try {
			if (isInteger(it)) {
				long v = getLong(it);
				// Integers inside the isHorolog range go to DateFromHorolog and all others to
				// DateFromPosix.
				return isHorolog(v) ? ValidateNFormat.DateFromHorolog((int) v, cal) : ValidateNFormat.DateFromPosix(v, cal);
			}
			String s = getString(it, null).trim();
			int space = s.indexOf(' ');
			// Only the text before the first space is parsed, so a timestamp string yields just
			// its date part.
			return new java.sql.Date(ValidateNFormat.parseTimestampStringToTimestamp(space > 0 ? s.substring(0, space) : s, 0, cal).getTime());
		} catch (Exception e) {
			// Every failure, a parse error or an unknown type alike, becomes the same SQLException
			// with SQLState and vendor code 22008, and the original cause is not attached.
			throw new SQLException("Invalid Date", "22008", 22008);
		}
	}

	static Time getTime(ListItem it, Calendar cal) throws SQLException {
		if (it.isNull)
			return null;
		try {
			// Only integers outside the isHorolog range are taken as posix times; an integer
			// inside it is turned into text and parsed like a time string.
			if (isInteger(it) && !isHorolog(getLong(it)))
				return ValidateNFormat.TimeFromPosix(getLong(it), cal);
			return ValidateNFormat.parseTimeStringToTime(getString(it, null).trim(), cal);
		} catch (Exception e) {
			throw new SQLException("Invalid Time", "22008", 22008);
		}
	}

	static Timestamp getTimestamp(ListItem it, Calendar cal) throws SQLException {
		if (it.isNull)
			return null;
		try {
			// Always parses text, so an integer item is parsed from its decimal digits.
			return ValidateNFormat.parseTimestampStringToTimestamp(getString(it, null).trim(), 0, cal);
		} catch (Exception e) {
			throw new SQLException("Invalid Timestamp", "22008", 22008);
		}
	}

	/**
	 * The $lb(...) text of the items in buffer[0, length): strings quoted, numbers plain, the
	 * undefined item empty. Stops quietly where the bytes are not a list.
	 */
	static String toString(byte[] buffer, int length, String locale) {
		StringBuilder sb = new StringBuilder("$lb(");
		ListItem it = new ListItem(buffer, length);
		try {
			for (int o = 0; o < length;) {
				if (o > 0)
					sb.append(',');
				// The comma is added before the item is read, so an undefined item leaves an empty
				// slot: a string a, an undefined item and 5 give $lb("a",,5).
				o = getListElement(o, it);
				if (it.type == ValidateNFormat.ITEM_UNDEF)
					continue;
				String s = it.isNull ? "" : getString(it, locale);
				// Text and OREF items are quoted and their inner quotes doubled, so a"b prints as
				// "a""b"; null items print as nothing.
				sb.append(it.type == 1 || it.type == 2 || isOREF(it.type) ? '"' + s.replace("\"", "\"\"") + '"' : s);
			}
		} catch (Exception e) {
			// not a list from here on
		}
		return sb.append(')').toString();
	}

	private static Charset charset(String locale) {
		return locale == null ? StandardCharsets.ISO_8859_1 : Charset.forName(locale);
	}
}
