/*
 * Builds IRISList values, reads items back by 1-based position, and checks sub-lists, copies,
 * removal, equality and the printed form.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class IRISListTest {

	// J26: build a list of mixed values, read it back, cut it, edit it, compare and print it
	@Test
	void buildAndReadMixedList() {
		IRISList inner = new IRISList();
		inner.add(new Object[] { 7, "x" });
		byte[] bytes = { 1, 2, 0, -1 };
		Object[] values = { 42, 1L << 40, -5, 2.5, new BigDecimal("123.45"), "Gr\u00FC\u00DFe \u20AC \u4E2D", bytes, null, inner };
		IRISList list = new IRISList();
		list.add(values);

		assertEquals(values.length, list.count());
		// The first six keep their Java types, so the Integer, Long, Double, BigDecimal and
		// non-ASCII string compare equal. The byte array needs assertArrayEquals.
		for (int i = 0; i < 6; i++)
			assertEquals(values[i], list.get(i + 1), "item " + (i + 1));
		assertArrayEquals(bytes, (byte[]) list.get(7));
		assertNull(list.get(8));
		assertEquals(inner, list.getList(9));

		IRISList middle = new IRISList();
		middle.add(new Object[] { values[1], values[2], values[3] });
		// subList counts from 1 and includes both ends, so 2 to 4 gives values[1] to values[3].
		assertEquals(middle, list.subList(2, 4));

		IRISList copy = new IRISList(list);
		assertEquals(list, copy);
		// Removing item 1 shifts the rest down, so values[1] becomes item 1.
		assertTrue(copy.remove(1));
		assertEquals(values.length - 1, copy.count());
		assertEquals(values[1], copy.get(1));
		assertNotEquals(list, copy);

		IRISList small = new IRISList();
		small.add(new Object[] { 42, "a\"b", null, -5, 2.5 });
		// Strings print quoted with an inner quote doubled, and null prints as nothing between two
		// commas.
		assertEquals("$lb(42,\"a\"\"b\",,-5,2.5)", small.toString());
	}
}
