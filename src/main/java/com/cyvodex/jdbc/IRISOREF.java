/*
 * Holds one object reference string exactly as it was read.
 */
package com.cyvodex.jdbc;

/**
 * A server object reference read from a list item, before it is mapped to a local proxy.
 */
class IRISOREF {

	String oref;

	IRISOREF(String oref) {
		this.oref = oref;
	}
}
