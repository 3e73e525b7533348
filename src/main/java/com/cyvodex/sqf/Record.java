package com.cyvodex.sqf;

/**
 * Data from a query result set to be inserted into a query product table.
 */
public final class Record {
	/**
	 * The offset of an element of the input stream partitioned into factors.
	 */
	public int offset; 

	/**
	 * The array of values from a single record that will be partitioned.
	 */
	public final Object[] fields;

	/**
	 * Maximum length of the text returned by toString().
	 */
	private static final int maxchars = 50;

	/** 
	 * @param width The number of column values.
	 */
	public Record(int width) {
		// Parameters are bound by position from 1, so the fields must follow the INSERT's
		// parameter order.
		assert width > 0;
		fields = new Object[width];
	}

	/** 
	 * Constructs a new record with the given set of values.
	 */
	public Record(Object... values) {
		assert values != null;
		// The array is kept, not copied, so later changes by the caller show in the record.
		fields = values;
	}

	/**
	 * At most 50 characters are printed, regardless of the size of the row
	 * or the length of any particular field value.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(maxchars);
		for (Object o : fields) { 
			if (sb.length() > 0) sb.append(',');
			sb.append(o);
			// Once the text passes 50 characters it is cut to 50, the last being an ellipsis, and
			// later fields are skipped.
			if (sb.length() > maxchars) {
				sb.setCharAt(maxchars - 1, '\u2026');
				sb.setLength(maxchars);
				break;
			}
		}
		return sb.toString();
	}
}
