/*
 * Answers ParameterMetaData calls by looking up each user parameter in a ParameterCollection and
 * turning its stored type, nullability, precision, scale and mode into JDBC values. Every answer
 * based on type goes through the private type helper, so all of them see the same folded code. The
 * collection is the only state.
 */
package com.cyvodex.jdbc;

import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes the user parameters (the '?' markers) of a prepared statement, numbered from 1.
 */
class IRISParameterMetaData extends IRISWrapper implements ParameterMetaData {
	private final ParameterCollection parameters;

	IRISParameterMetaData(ParameterCollection params) {
		parameters = params;
	}

	// Type codes above 1000 are folded as in IRISResultSetMetaData.
	private int type(int param) throws SQLException {
		int t = parameters.getUserParameter(param).type;
		// For example, a stored 1004 becomes 4 (Types.INTEGER), and codes up to 1000 pass through
		// unchanged.
		return t > 1000 ? t - 1000 : t;
	}

	@Override
	public int getParameterCount() throws SQLException {
		return parameters.userParametersSize();
	}

	@Override
	public int isNullable(int param) throws SQLException {
		return parameters.getUserParameter(param).nullable;
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		switch (type(param)) {
		case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.INTEGER:
		case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		return parameters.getUserParameter(param).precision;
	}

	// -1 means no scale is known.
	@Override
	public int getScale(int param) throws SQLException {
		// Any negative stored scale, including that -1, is clamped to 0.
		return Math.max(parameters.getUserParameter(param).scale, 0);
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		return type(param);
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		int t = type(param);
		// -11 is named before the JDBCType lookup because JDBCType has no constant for it, so
		// valueOf would throw and the parameter would be reported as unknown.
		if (t == -11)
			return "UNIQUEIDENTIFIER";
		try {
			// JDBCType.valueOf throws IllegalArgumentException for a code it does not define,
			// which falls back to the unknown name.
			return JDBCType.valueOf(t).getName();
		} catch (IllegalArgumentException e) {
			return "UNKNOWN TYPE";
		}
	}

	@Override
	public String getParameterClassName(int param) throws SQLException {
		// Numeric codes map to the boxed class the result set's getObject returns for them. Any
		// code not listed, such as CHAR or VARCHAR, is reported as java.lang.String.
		switch (type(param)) {
		case Types.BIT: return "java.lang.Boolean";
		case Types.DATE: return "java.sql.Date";
		case Types.TIME: return "java.sql.Time";
		case Types.TIMESTAMP: return "java.sql.Timestamp";
		case Types.BIGINT: return "java.lang.Long";
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "java.lang.Integer";
		case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
		case Types.REAL: return "java.lang.Float";
		case Types.NUMERIC: case Types.DECIMAL: return "java.math.BigDecimal";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "byte[]";
		default: return "java.lang.String";
		}
	}

	@Override
	public int getParameterMode(int param) throws SQLException {
		// Any mode other than the three named ones maps to parameterModeUnknown.
		switch (parameters.getUserParameter(param).mode) {
		case INPUT: return parameterModeIn;
		case INPUT_OUTPUT: return parameterModeInOut;
		case OUTPUT: return parameterModeOut;
		default: return parameterModeUnknown;
		}
	}
}
