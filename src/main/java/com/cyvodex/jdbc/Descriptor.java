/*
 * A plain holder for what the server reports about one column or parameter: its name, SQL type,
 * precision, scale, nullability and row slot.
 */
package com.cyvodex.jdbc;

/**
 * What the server describes for a column or a parameter. A scale of -1 means none was given.
 */
class Descriptor {
	String name;
	int type;
	int precision;
	int scale = -1;
	int nullable;
	int slotPosition; // slot of the item in a fast-select row

	void cloneMe(Descriptor d) {
		name = d.name;
		type = d.type;
		precision = d.precision;
		scale = d.scale;
		nullable = d.nullable;
		slotPosition = d.slotPosition;
	}
}
