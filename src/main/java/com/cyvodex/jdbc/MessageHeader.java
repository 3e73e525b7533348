/*
 * Reads the fields of a received header from hBuffer, while the static setters fill the first 14
 * bytes of an outgoing buffer the caller owns; every field goes through the raw little-endian
 * helpers.
 */
package com.cyvodex.jdbc;

/**
 * The 14-byte message header, integers little-endian: body length (0), message count (4), statement
 * id with bit 31 set on every fragment but the last (8), and the request type or the reply's error
 * code (12).
 */
class MessageHeader {

	byte[] hBuffer = new byte[14];

	int getMessageLength() {
		return BufferUtils.get4ByteIntRaw(hBuffer, 0);
	}

	int getCount() {
		return BufferUtils.get4ByteIntRaw(hBuffer, 4);
	}

	int getStatementID() {
		// Clears bit 31, the fragment flag, so every fragment of one message reports the same id.
		return BufferUtils.get4ByteIntRaw(hBuffer, 8) & 0x7FFFFFFF;
	}

	// non-zero while more fragments of the message follow
	int getHighBit() {
		// Byte 11 is the high byte of the little-endian id at offset 8, so 0x80 here is that bit
		// 31.
		return hBuffer[11] & 0x80;
	}

	// unsigned: native-API replies carry 0xCA00 + code
	int getError() {
		return BufferUtils.get2ByteIntRaw(hBuffer, 12);
	}

	void setError(int error) {
		DBList.stuffRawInt(hBuffer, 12, error, 2);
	}

	static void setMessageLength(byte[] buffer, int length) {
		DBList.stuffRawInt(buffer, 0, length, 4);
	}

	static void setCount(byte[] buffer, int count) {
		DBList.stuffRawInt(buffer, 4, count, 4);
	}

	static void setStatementID(byte[] buffer, int id) {
		DBList.stuffRawInt(buffer, 8, id, 4);
	}

	static void setMsgType(byte[] buffer, byte[] type) {
		buffer[12] = type[0];
		buffer[13] = type[1];
	}
}
