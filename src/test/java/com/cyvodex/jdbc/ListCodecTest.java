/*
 * Checks the list-item encoding end to end. Each test fills a ListWriter, compares raw bytes or
 * lengths where the format is fixed, and then reads the same items back through a ListReader or
 * IRISList. Reading is positional, so every read must follow the write order, and each assertion
 * relies on the previous read having moved the cursor on.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

// The list-item rules of protocol.md §2, through ListWriter, ListReader and IRISList.
class ListCodecTest {

	/**
	 * Narrows each int to a byte, so values above 127 such as 0xFF can be written as plain
	 * numbers.
	 */
	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	// the byte-exact examples, and each read back
	@Test
	void examplesAreByteExact() throws SQLException {
		ListWriter w = new ListWriter();
		int[] ints = { 0, 255, -1, -256 };
		for (int i : ints)
			w.set(i);
		BigDecimal d = new BigDecimal("1.5");
		w.set(d);
		w.setNull();
		w.set("");
		w.setUndefined();
		assertArrayEquals(bytes(3, 4, 0, 3, 4, 0xFF, 3, 5, 0xFF, 3, 5, 0, 4, 6, 0xFF, 0x0F, 2, 1, 3, 1, 0, 1), w.getData());

		ListReader r = new ListReader(w);
		for (int i : ints)
			assertEquals(i, r.getInt());
		assertEquals(d, r.getBigDecimal());
		// A null item reads as a null String, and isNull then reports on the item just read.
		assertNull(r.getString());
		assertTrue(r.isNull());
		assertEquals("", r.getString());
		assertNull(r.getObject());
		assertTrue(r.isNull());
		// isEnd is true only after all eight written items have been consumed.
		assertTrue(r.isEnd());
	}

	// items too long for the one-byte length: 00 lo hi, then 00 00 00 and four bytes; the count
	// covers the type byte and the data
	@Test
	void longItemsTakeLongerPrefixes() throws SQLException {
		for (int n : new int[] { 300, 70000 }) {
			byte[] data = new byte[n];
			Arrays.fill(data, (byte) 'q');
			ListWriter w = new ListWriter();
			w.set(data);
			// Worked example: n = 300 gives count 301, so the prefix is 0, 45, 1, 1. n = 70000
			// gives count 70001, so the three zeros are followed by 0x71, 0x11, 0x01, 0x00 and
			// then 1. That final 1 is the type byte the count includes.
			int count = n + 1;
			byte[] prefix = n < 65535 ? bytes(0, count, count >> 8, 1) : bytes(0, 0, 0, count, count >> 8, count >> 16, count >> 24, 1);
			assertArrayEquals(prefix, Arrays.copyOf(w.getData(), prefix.length), "length " + n);
			// The total is the prefix plus the data, for example 304 bytes for n = 300.
			assertEquals(prefix.length + n, w.getLength());
			assertArrayEquals(data, new ListReader(w).getByteArray());
		}
		// a string as long in UTF-16, in an IRISList
		String s = "\u20AC".repeat(200);
		IRISList list = new IRISList();
		list.add(s);
		list.add(1);
		assertEquals(2, list.count());
		// IRISList positions are 1-based, so the long string is item 1.
		assertEquals(s, list.get(1));
	}

	// $H days since 1840-12-31 and posix microseconds since 1970, both ways, and as list items
	@Test
	void horologAndPosixConversions() throws SQLException {
		Date start = Date.valueOf("1840-12-31"), d = Date.valueOf("2024-02-29");
		int h = IRISList.DateToHorolog(d, null);
		assertEquals(0, IRISList.DateToHorolog(start, null));
		assertEquals(ChronoUnit.DAYS.between(start.toLocalDate(), d.toLocalDate()), h);
		assertEquals(d, IRISList.HorologToDate(h, null));

		Timestamp before = Timestamp.valueOf("1969-07-20 20:17:40.5"), after = Timestamp.valueOf("2024-02-29 13:45:10.123456");
		long p = IRISList.TimestampToPosix(after, null);
		// Only the difference from 2000-01-01 is compared, which checks the microsecond scale
		// without fixing the epoch offset.
		assertEquals(ChronoUnit.MICROS.between(Timestamp.valueOf("2000-01-01 00:00:00").toLocalDateTime(), after.toLocalDateTime()),
				p - IRISList.TimestampToPosix(Timestamp.valueOf("2000-01-01 00:00:00"), null));
		assertEquals(after, IRISList.PosixToTimestamp(p, null));
		assertEquals(before, IRISList.PosixToTimestamp(IRISList.TimestampToPosix(before, null), null));

		ListWriter w = new ListWriter();
		w.setH(d);
		w.setPosix(after);
		w.set(d);
		w.set(after);
		ListReader r = new ListReader(w);
		// A separate reader is used so r still starts at the first item; read as an int, the setH
		// item gives the raw day count h.
		assertEquals(h, new ListReader(w).getInt());
		assertEquals(d, r.getDate());
		assertEquals(after, r.getTimestamp());
		assertEquals(d, r.getDate());
		assertEquals(after, r.getTimestamp());

		// a day count as posix: that day's midnight, as TimestampToPosix gives it, also before 1970
		for (Date day : new Date[] { d, Date.valueOf("1969-07-20") }) {
			w = new ListWriter();
			// A day count passed to setPosix with null and 0 for the other arguments must read
			// back as that day's local midnight.
			w.setPosix(Long.valueOf(IRISList.DateToHorolog(day, null)), null, null, null, 0);
			assertEquals(IRISList.TimestampToPosix(new Timestamp(day.getTime()), null), new ListReader(w).getLong());
		}
	}

	// arrays written where the buffer has no room to spare: after trim(), and with one spare byte
	// when the header grows to three bytes; a Character goes as a string
	@Test
	void arraysFillTightBuffers() throws SQLException {
		ListWriter w = new ListWriter();
		w.set(5);
		// trim leaves no spare capacity, so writing the array must grow the buffer.
		w.trim();
		w.set(new String[] { "a", "b" });
		ListReader r = new ListReader(w);
		assertEquals(5, r.getInt());
		assertArrayEquals(new String[] { "a", "b" }, r.getInnerList().getStringArray());

		double[] d = new double[30];
		for (int i = 0; i < d.length; i++)
			d[i] = i / 3.0;
		// With 30 doubles the capacity is 2 + 300 + 1 = 303 bytes.
		w = new ListWriter(2 + 10 * d.length + 1, null); // header, 10 bytes an item, 1 spare
		w.set(d);
		assertArrayEquals(d, new ListReader(w).getInnerList().getDoubleArray());

		w = new ListWriter();
		w.set(Character.valueOf('A'));
		w.set(new Character[] { 'b', '\u00E9' });
		r = new ListReader(w);
		assertEquals("A", r.getString());
		assertArrayEquals(new String[] { "b", "\u00E9" }, r.getInnerList().getStringArray());
	}
}
