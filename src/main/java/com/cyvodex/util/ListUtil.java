/*
 * Static conversions between Java chars and the byte forms of stream data. The encoder writes at
 * most 3 bytes per char and reports 0 when it runs out of room. The two readers share unit, which
 * takes one byte or two per unit depending on the SQL type.
 */
package com.cyvodex.util;

import java.nio.charset.Charset;

/**
 * Character conversions for stream data: UTF-8 out (each char on its own, so a surrogate takes 3
 * bytes as in CESU-8), UTF-16LE in for character data, raw bytes for binary SQL types.
 */
public class ListUtil {

	private ListUtil() {
	}

	/**
	 * UTF-8 of the one byte src[i], decoded with locale (ISO-8859-1 when null); returns the bytes
	 * written, 0 when they do not fit in maxLen.
	 */
	public static int getUTF8FromAscii(byte[] src, int i, byte[] dst, int dstOffset, int maxLen, String locale) {
		// locale holds a charset name; Charset.forName throws for an unknown one, and the byte
		// decodes to a single char before encoding.
		char c = locale == null ? (char) (src[i] & 0xFF) : new String(src, i, 1, Charset.forName(locale)).charAt(0);
		return getUTFBytes(c, dst, dstOffset, maxLen);
	}

	/**
	 * UTF-8 of c; returns the bytes written, 0 when they do not fit in maxLen.
	 */
	public static int getUTFBytes(char c, byte[] dst, int offset, int maxLen) {
		// For example, 0xE9 needs 2 bytes and 0x20AC needs 3; a maxLen of 1 for 0xE9 writes
		// nothing and returns 0, so the caller can stop before a char is split.
		int n = c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
		if (n > maxLen)
			return 0;
		if (n == 1)
			dst[offset] = (byte) c;
		else {
			// & binds tighter than | and >> tighter than &, so each continuation byte is 0x80 plus
			// six bits; 0xE9 gives C3 A9 and 0x20AC gives E2 82 AC.
			dst[offset + n - 1] = (byte) (0x80 | c & 0x3F);
			if (n == 3)
				dst[offset + 1] = (byte) (0x80 | c >> 6 & 0x3F);
			// The lead byte needs no mask: c >> 6 stays below 0x20 when c < 0x800, and c >> 12
			// stays below 0x10.
			dst[offset] = (byte) (n == 2 ? 0xC0 | c >> 6 : 0xE0 | c >> 12);
		}
		return n;
	}

	/**
	 * Timestamp.toString() text without the trailing zeros of its fraction, and without the '.' when
	 * the fraction is 0.
	 */
	public static String canonizeTimestampString(String s) {
		int dot = s.indexOf('.');
		if (dot < 0)
			return s;
		int end = s.length();
		// For example, "12:30:00.120" becomes "12:30:00.12", and "12:30:00.0" loses the '.' too,
		// because end stops at the char after the dot.
		while (end > dot + 1 && s.charAt(end - 1) == '0')
			end--;
		return s.substring(0, end == dot + 1 ? dot : end);
	}

	/**
	 * len units of received stream data into dst as bytes; a character beyond 8 bits becomes '?'.
	 */
	public static int readAsciiStream(byte[] ucs2, byte[] dst, int offset, int len, int sqlType) {
		for (int i = 0; i < len; i++) {
			// For non-binary types unit reads bytes 2i and 2i+1, so ucs2 must hold 2 * len bytes;
			// reading always starts at index 0 of ucs2, and offset applies only to dst.
			int c = unit(ucs2, i, sqlType);
			dst[offset + i] = (byte) (c > 255 ? '?' : c);
		}
		return len;
	}

	/**
	 * len units of received stream data into dst as chars.
	 */
	public static int readCharacterStream(byte[] ucs2, char[] dst, int offset, int len, int sqlType) {
		for (int i = 0; i < len; i++)
			dst[offset + i] = (char) unit(ucs2, i, sqlType);
		return len;
	}

	// unit i: one byte for binary SQL types (BINARY, VARBINARY, LONGVARBINARY, BLOB), else a
	// little-endian UTF-16 unit
	private static int unit(byte[] b, int i, int sqlType) {
		if (sqlType == -2 || sqlType == -3 || sqlType == -4 || sqlType == 2004)
			return b[i] & 0xFF;
		// For example, bytes 0x41 0x00 give 'A', and 0xAC 0x20 give 0x20AC.
		return (b[2 * i] & 0xFF) | (b[2 * i + 1] & 0xFF) << 8;
	}
}
