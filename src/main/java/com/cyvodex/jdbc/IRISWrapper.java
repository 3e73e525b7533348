/*
 * Checks only the object itself, never a delegate: unwrap casts this when it is an instance of
 * iface and throws otherwise, and isWrapperFor gives the same test without throwing.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Base of the driver's JDBC objects: each one unwraps to the interfaces and classes it is an instance of.
 */
public abstract class IRISWrapper implements Wrapper {

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
