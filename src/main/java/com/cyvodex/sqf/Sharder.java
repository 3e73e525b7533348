package com.cyvodex.sqf;

import java.sql.SQLException;
import java.util.List;

/**
 * A set of query factors, shard key function, and query product.
 */
public interface Sharder {
	/**
	 * The address of the instance holding the query product and the partial SQL statement to run.
	 */
	Factor getProduct();

	/**
	 * Returns a list of partitioned queries.
	 */
	List<Factor> getFactors();

	/**
	 * Returns zero-based index of the shard intended to hold the given record.
	 */
	int getFactor(Record record) throws SQLException;
}
