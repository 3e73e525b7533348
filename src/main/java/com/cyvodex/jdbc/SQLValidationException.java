/*
 * Keeps the raw message and adds the parameter only when the message is read, so parName can still
 * be set after the throw: parName "x" turns "bad" into "Parameter x: bad".
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * A parameter value that fails validation before it is sent; parName names the parameter once known.
 */
@SuppressWarnings("serial")
class SQLValidationException extends SQLException {

	String parName;

	SQLValidationException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		return parName == null ? super.getMessage() : "Parameter " + parName + ": " + super.getMessage();
	}
}
