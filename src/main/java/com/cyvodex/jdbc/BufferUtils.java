/*
 * Static helpers that copy byte ranges and read unsigned little-endian 2-byte and 4-byte integers;
 * the list codec uses them to read item length prefixes.
 */
package com.cyvodex.jdbc;

/**
 * Byte-array copies and raw little-endian integers.
 */
class BufferUtils {

	static void copyByteArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	static byte[] copyByteArray(byte[] src, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(src, offset, b, 0, length);
		return b;
	}

	// the bytes of src from offset on, at the start of an array extra bytes longer
	static byte[] growByteArray(byte[] src, int offset, int extra) {
		byte[] b = new byte[src.length - offset + extra];
		System.arraycopy(src, offset, b, 0, src.length - offset);
		return b;
	}

	static int get2ByteIntRaw(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
	}

	static int get4ByteIntRaw(byte[] b, int offset) {
		// The high half is shifted by 16 and can set the sign bit, so the bytes 01 00 00 80 give
		// 0x80000001, a negative int.
		return get2ByteIntRaw(b, offset) | get2ByteIntRaw(b, offset + 2) << 16;
	}
}
