/*
 * Runs long text and binary values through every JDBC stream and LOB setter and getter against a
 * database reached through connect(). It also checks LOB positions and bounds, empty and null
 * values, and closed or stale streams. Rows are always read back with ORDER BY so that expected
 * values can be indexed by key. A 50,000-character text and a 40,000-byte array, built once in a
 * static block, serve as inputs shared by all tests.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LongDataTest extends StandIn {
	/**
	 * TEXT mixes ASCII with ü, ß and one CJK character. LATIN differs from it only where that CJK
	 * character becomes '?'.
	 */
	static final String TEXT, LATIN;
	static final byte[] BIN = new byte[40000];
	static {
		StringBuilder b = new StringBuilder();
		// The loop appends whole lines until there are at least 50,000 characters; substring then
		// cuts the text to exactly 50,000.
		for (int i = 0; b.length() < 50000; i++)
			b.append("Zeile ").append(i).append(": Gr\u00FC\u00DFe \u4E2D\n");
		TEXT = b.substring(0, 50000);
		LATIN = TEXT.replace('\u4E2D', '?'); // what an ASCII stream carries
		for (int i = 0; i < BIN.length; i++)
			BIN[i] = (byte) (i * 7 + i / 251);
	}

	static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	static String read(Reader r) throws IOException {
		StringWriter w = new StringWriter();
		r.transferTo(w); // in blocks of 8192 characters
		return w.toString();
	}

	static int find(byte[] b, byte[] p) {
		// ISO-8859-1 maps each byte to exactly one char, so indexOf on the strings is a byte
		// search. Adding 1 turns the 0-based index into a 1-based LOB position, and a miss gives
		// 0.
		return new String(b, StandardCharsets.ISO_8859_1).indexOf(new String(p, StandardCharsets.ISO_8859_1)) + 1;
	}

	// J18: a 50,000-character text and a 40,000-byte value go in through each stream and LOB setter,
	// also as a Clob and Blob read back, and changed through setString/setBytes/truncate; H2 holds
	// what was sent, and each getter gives it back, streams read in several blocks
	@Test
	void longValuesGoInAndComeBackThroughEachSetterAndGetter() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement(); Statement q = c.createStatement()) {
			s.executeUpdate("CREATE TABLE L (K INT, C CLOB, B BLOB)");
			PreparedStatement ins = c.prepareStatement("INSERT INTO L VALUES (?, ?, ?)");
			byte[] latin = LATIN.getBytes(StandardCharsets.ISO_8859_1);
			// Keys 1 to 6 each use a different pair of setters, with and without lengths. Keys 3
			// and 4 send the text as an ASCII stream, so they hold LATIN.
			for (int k = 1; k <= 6; k++) {
				ins.setInt(1, k);
				switch (k) {
				case 1: ins.setCharacterStream(2, new StringReader(TEXT), TEXT.length()); ins.setBinaryStream(3, in(BIN), BIN.length); break;
				case 2: ins.setCharacterStream(2, new StringReader(TEXT)); ins.setBinaryStream(3, in(BIN)); break;
				case 3: ins.setAsciiStream(2, in(latin), latin.length); ins.setBlob(3, in(BIN), BIN.length); break;
				case 4: ins.setAsciiStream(2, in(latin)); ins.setBlob(3, in(BIN)); break;
				// The cast selects the long-length overload of setBinaryStream.
				case 5: ins.setClob(2, new StringReader(TEXT), TEXT.length()); ins.setBinaryStream(3, in(BIN), (long) BIN.length); break;
				default: ins.setNClob(2, new StringReader(TEXT)); ins.setBlob(3, in(BIN));
				}
				assertEquals(1, ins.executeUpdate());
			}
			ResultSet r = q.executeQuery("SELECT C, B FROM L WHERE K = 1");
			assertTrue(r.next());
			Clob clob = r.getClob(1);
			NClob nclob = r.getNClob(1);
			Blob blob = r.getBlob(2);
			// LOB positions are 1-based, so position 100 with length 21 is TEXT indices 99 to 119.
			assertEquals(TEXT.substring(99, 120), clob.getSubString(100, 21));
			assertArrayEquals(Arrays.copyOfRange(BIN, 100, 150), blob.getBytes(101, 50));
			String part = TEXT.substring(30000, 30012);
			// The search starts at position 21, which is index 20, hence indexOf(part, 20) + 1.
			assertEquals(TEXT.indexOf(part, 20) + 1, clob.position(part, 21));
			byte[] bits = Arrays.copyOfRange(BIN, 20000, 20008);
			assertEquals(find(BIN, bits), blob.position(bits, 1));
			// Row 7 is inserted from the row-1 LOBs before they change, so it keeps the original
			// content.
			ins.setInt(1, 7);
			ins.setClob(2, clob);
			ins.setBlob(3, blob);
			ins.executeUpdate();
			String news = "\u00C4nderung \u4E2D";
			// setString at position 3 overwrites from index 2 and returns the number of characters
			// written. After truncate(45000), this is the changed value built below.
			assertEquals(news.length(), nclob.setString(3, news));
			nclob.truncate(45000);
			// Writing at position 2 overwrites bytes 1 to 3, as the arraycopy into bytes
			// reproduces.
			blob.setBytes(2, new byte[] { 9, 8, 7 });
			blob.truncate(39000);
			assertEquals(39000, blob.length());
			ins.setInt(1, 8);
			ins.setNClob(2, nclob);
			ins.setBlob(3, blob);
			ins.executeUpdate();

			String changed = TEXT.substring(0, 2) + news + TEXT.substring(2 + news.length(), 45000);
			byte[] bytes = Arrays.copyOf(BIN, 39000);
			System.arraycopy(new byte[] { 9, 8, 7 }, 0, bytes, 1, 3);
			// Entries 0 to 7 belong to keys 1 to 8: ASCII rows hold LATIN, row 7 is a copy of row
			// 1, and row 8 is the changed NClob.
			String[] texts = { TEXT, TEXT, LATIN, LATIN, TEXT, TEXT, TEXT, changed };
			// The CAST columns show the stored value as plain VARCHAR and VARBINARY, independent
			// of the LOB getters being tested.
			r = q.executeQuery("SELECT C, B, CAST(C AS VARCHAR(60000)), CAST(B AS VARBINARY(60000)) FROM L ORDER BY K");
			for (int k = 0; k < 8; k++) {
				byte[] bin = k == 7 ? bytes : BIN;
				assertTrue(r.next());
				assertEquals(texts[k], r.getString(3), "row " + k); // as H2 holds them
				assertArrayEquals(bin, r.getBytes(4));
				assertEquals(texts[k], r.getString(1));
				assertEquals(texts[k], read(r.getCharacterStream(1)));
				// An ASCII stream of the column gives ISO-8859-1 bytes, with the CJK character as
				// '?'.
				assertArrayEquals(texts[k].replace('\u4E2D', '?').getBytes(StandardCharsets.ISO_8859_1), r.getAsciiStream(1).readAllBytes());
				// Even rows use getClob and odd rows getNClob, so both paths see every kind of
				// row.
				Clob cl = k % 2 == 0 ? r.getClob(1) : r.getNClob(1);
				assertEquals(texts[k], cl.getSubString(1, (int) cl.length()));
				assertEquals(texts[k], read(cl.getCharacterStream()));
				assertArrayEquals(bin, r.getBytes(2));
				assertArrayEquals(bin, r.getBinaryStream(2).readAllBytes());
				Blob b = r.getBlob(2);
				assertArrayEquals(bin, b.getBytes(1, (int) b.length()));
				assertArrayEquals(bin, b.getBinaryStream().readAllBytes());
			}
			assertFalse(r.next());
		}
	}

	// J18: position and length bounds of a Blob and a Clob
	@Test
	void lobsKeepTheirBounds() throws SQLException {
		// Bounds are checked on a six-character Clob 'abcabc' and a five-byte Blob 01 02 03 01 02.
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE Bounds (C CLOB, B BLOB)");
			s.executeUpdate("INSERT INTO Bounds VALUES ('abcabc', X'0102030102')");
			ResultSet r = s.executeQuery("SELECT C, B FROM Bounds");
			assertTrue(r.next());
			Clob cl = r.getClob(1);
			Blob b = r.getBlob(2);
			// A read past the end is clipped, so position 5 with length 10 gives the last two
			// characters. Starting one past the end gives an empty result.
			assertEquals("bc", cl.getSubString(5, 10));
			assertEquals("", cl.getSubString(7, 1));
			assertEquals(4, cl.position("abc", 2));
			// A pattern that is not found gives -1 here, unlike the 0 that find returns.
			assertEquals(-1, cl.position("abd", 1));
			assertArrayEquals(new byte[] { 2 }, b.getBytes(5, 3));
			assertEquals(0, b.getBytes(6, 1).length);
			assertEquals(5, b.position(new byte[] { 2 }, 3));
			assertThrows(SQLException.class, () -> b.getBytes(0, 2));
			assertThrows(SQLException.class, () -> b.setBytes(0, new byte[] { 1 }));
			assertThrows(SQLException.class, () -> cl.truncate(-1));
			// Writing at position 7, just past the end, appends: "abcabc" becomes "abcabcde".
			assertEquals(2, cl.setString(7, "de"));
			assertEquals("abcabcde", cl.getSubString(1, 8));
			// Offset 1 with length 9 in a four-byte array writes only the three bytes 2, 3, 4 from
			// position 5. It overwrites the last 02, extends the Blob to seven bytes, and returns
			// 3.
			assertEquals(3, b.setBytes(5, new byte[] { 1, 2, 3, 4 }, 1, 9));
			assertArrayEquals(new byte[] { 1, 2, 3, 1, 2, 3, 4 }, b.getBytes(1, 10));
		}
	}

	// J18: a stream closed, or left behind by the cursor, and a freed Blob read no more;
	// empty and null values, a single zero byte (sent as a stream, not inline), and streams
	// into and out of short columns (read into and from memory)
	@Test
	void closedStreamsEmptyAndNullValues() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE E (K INT, C CLOB, B BLOB, V VARCHAR(9), VB VARBINARY(9))");
			PreparedStatement ins = c.prepareStatement("INSERT INTO E (K, C, B) VALUES (?, ?, ?)");
			// Key 1 holds empty values, key 2 nulls from setClob(null) and setNull, and key 3 one
			// 'x' and one zero byte.
			ins.setInt(1, 1);
			ins.setCharacterStream(2, new StringReader(""));
			ins.setBinaryStream(3, in(new byte[0]), 0);
			ins.executeUpdate();
			ins.setInt(1, 2);
			ins.setClob(2, (Clob) null);
			ins.setNull(3, Types.BLOB);
			ins.executeUpdate();
			ins.setInt(1, 3);
			ins.setAsciiStream(2, in(new byte[] { 'x' }), 1);
			ins.setBinaryStream(3, in(new byte[1]), 1);
			ins.executeUpdate();

			ins = c.prepareStatement("UPDATE E SET V = ?, VB = ? WHERE K = 3");
			ins.setCharacterStream(1, new StringReader("kurz \u4E2D"));
			// Only the given length of 2 is taken from the three-byte stream, so VB holds 5, 6.
			ins.setBinaryStream(2, in(new byte[] { 5, 6, 7 }), 2);
			ins.executeUpdate();

			ResultSet r = s.executeQuery("SELECT C, B, V, VB FROM E ORDER BY K");
			assertTrue(r.next());
			assertEquals("", r.getString(1));
			assertEquals(0, r.getClob(1).length());
			assertEquals(-1, r.getCharacterStream(1).read());
			assertArrayEquals(new byte[0], r.getBytes(2));
			assertEquals(-1, r.getBinaryStream(2).read());
			assertTrue(r.next());
			assertNull(r.getString(1));
			assertTrue(r.wasNull());
			assertNull(r.getClob(1));
			assertNull(r.getCharacterStream(1));
			assertNull(r.getBlob(2));
			assertNull(r.getBinaryStream(2));
			assertTrue(r.next());
			assertEquals("x", r.getString(1));
			assertEquals("kurz \u4E2D", read(r.getCharacterStream(3)));
			assertArrayEquals(new byte[] { 5, 6 }, r.getBinaryStream(4).readAllBytes());
			// Two streams on the same column: the first is closed at once, and the second goes
			// stale once next() moves past the last row.
			InputStream closed = r.getBinaryStream(2), left = r.getBinaryStream(2);
			closed.close();
			assertThrows(IOException.class, closed::read);
			Blob b = r.getBlob(2);
			// Asking for 2 bytes of the one-byte Blob returns just that byte.
			assertArrayEquals(new byte[1], b.getBytes(1, 2));
			b.free();
			assertThrows(SQLException.class, b::length);
			assertFalse(r.next());
			assertThrows(IOException.class, left::read);
		}
	}

	// J18: a binary stream that hands out at most 1000 bytes a read (sent inline), and an ASCII
	// stream longer than its given length of 120,000 (sent as a server stream in blocks of 32768)
	// store just what they were given
	@Test
	void streamsStoreTheirGivenLength() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE G (C CLOB, B BLOB)");
			// Only the array read is capped at 1000 bytes per call, so the 40,000 bytes arrive in
			// many partial reads.
			InputStream trickle = new ByteArrayInputStream(BIN) {
				@Override
				public synchronized int read(byte[] b, int off, int len) {
					return super.read(b, off, Math.min(len, 1000));
				}
			};
			// Three copies of LATIN make 150,000 bytes, of which only the first 120,000 must be
			// stored.
			String ascii = LATIN.repeat(3);
			PreparedStatement ins = c.prepareStatement("INSERT INTO G VALUES (?, ?)");
			ins.setAsciiStream(1, in(ascii.getBytes(StandardCharsets.ISO_8859_1)), 120000);
			ins.setBinaryStream(2, trickle, BIN.length);
			ins.executeUpdate();
			ResultSet r = s.executeQuery("SELECT C, B FROM G");
			assertTrue(r.next());
			assertEquals(ascii.substring(0, 120000), r.getString(1));
			assertArrayEquals(BIN, r.getBytes(2));
		}
	}
}
