/*
 * Holds an immutable query and address pair; toString puts the address first, then a space and the
 * query.
 */
package com.cyvodex.sqf;

/**
 * A partial SQL statement and the address of the instance that runs it.
 */
public final class Factor {
	public final String query;
	public final Address address;

	public Factor(String query, Address address) {
		this.query = query;
		this.address = address;
	}

	public String toString() {
		return address + " " + query;
	}
}
