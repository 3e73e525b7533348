/*
 * Answers JDBC column metadata questions for one statement's result columns. Each method first
 * checks that the column number lies in 1..columns.size(), then either asks the statement or
 * derives the answer from the column's type code. Several methods subtract 1000 from type codes
 * above 1000 before matching them against java.sql.Types. The catalog name is always the empty
 * string.
 */
package com.cyvodex.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC ResultSetMetaData interface
 * 
 */
public class IRISResultSetMetaData extends IRISWrapper implements
		ResultSetMetaData {

	/**
	 * Statement that result set came from.
	 */
	private IRISStatement statement;

	/**
	 * Constructor
	 */
	IRISResultSetMetaData(IRISStatement stmt) throws SQLException {
		// Every answer is read from this statement, so the metadata reflects its column list at
		// the time of each call.
		statement = stmt;
	}

	/**
	 * Checks if column parameter passed to ResultSetMetaData's methods is within
	 * the correct range. (ie. is a valid column number).
	 */
	private void checkColumnRange(int column) throws SQLException {
		// Column numbers are 1-based: 0, negative numbers and numbers past the column count are
		// rejected with SQLState S1002 and vendor code 463.
		if (column <= 0 || column > statement.columns.size())
			throw new SQLException("Invalid column number.", "S1002", 463);
	}

	/* Implementation of ResultSetMetaData interface */

	public synchronized int getColumnCount() throws SQLException {
		return statement.columns.size();
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		checkColumnRange(column);
		return statement.isAutoIncrement(column);
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		checkColumnRange(column);
		return statement.isCaseSensitive(column);
	}

	public synchronized boolean isCurrency(int column) throws SQLException {
		checkColumnRange(column);
		// Only connections with a protocol version above 40 ask the statement directly; older ones
		// count every NUMERIC column as currency.
		if (statement.connection.protocolVersion > 40) {
			return statement.isCurrency(column);
		} else {
			return statement.getColumnType(column) == Types.NUMERIC;
		}
	}

	public synchronized int isNullable(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnNullable(column);
	}

	public synchronized boolean isSigned(int column) throws SQLException {
		checkColumnRange(column);
		// Only the numeric types listed here count as signed; character, binary and date/time
		// types report false.
		switch (statement.getColumnType(column)) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
		case Types.TINYINT:
			return true;
		default:
			return false;
		}
	}

	public synchronized int getColumnDisplaySize(int column) throws SQLException {
		checkColumnRange(column);
		int colType = statement.getColumnType(column);
		// A code such as 1004 becomes 4, which is Types.INTEGER, so it gets a width of 11.
		if (colType > 1000)
			colType -= 1000;
		switch (colType) {
		case Types.BIGINT:
			return 20;
		case Types.BIT:
			return 5;
		case Types.DATE:
			return 10;
		case Types.DECIMAL:
			// For example, a DECIMAL of precision 10 reports a width of 12.
			return statement.getColumnPrecision(column) + 2; // sign + decimal
																// point
		case Types.DOUBLE:
		case Types.FLOAT:
			return 22; // sign + digits (max = 17) + decimal point + E +
						// exponent sign + exponent (max = 3) = 22
		case Types.INTEGER:
			return 11; // max = 2147483648 = 10 digits + preceding sign
		case Types.NUMERIC:
			return statement.getColumnPrecision(column) + 2; // sign + decimal
																// point
		case Types.REAL:
			return 13; // sign + digits (max = 8) + decimal point + E +
						// exponent sign + exponent (max = 2) = 13
		case Types.SMALLINT:
			return 6; // max = 32768 = 5 digits + preceding sign
		case Types.TIME:
			return 8;
		case Types.TIMESTAMP:
			return 19;
		case Types.TINYINT:
			return 4; // max = 256 = 3 digits + preceding sign
		default:
			// Types without a fixed width, such as character and binary columns, report their
			// precision as the display size.
			return statement.getColumnPrecision(column);
		}
	}

	public synchronized String getColumnLabel(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnLabel(column);
	}

	public synchronized String getColumnName(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnName(column);
	}

	public String getSchemaName(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnSchemaName(column);
	}

	public synchronized int getPrecision(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnPrecision(column);
	}

	public synchronized int getScale(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnScale(column);
	}

	public synchronized String getTableName(int column) throws SQLException {
		checkColumnRange(column);
		return statement.getColumnTableName(column);
	}

	public String getCatalogName(int column) throws SQLException {
		checkColumnRange(column);
		// The range check still runs, so an invalid column throws even though every answer is the
		// same.
		return "";
	}

	public synchronized int getColumnType(int column) throws SQLException {
		checkColumnRange(column);
		// This is the same normalization used for display size and type name, so those methods all
		// agree on the type code.
		int colType = statement.getColumnType(column);
		if (colType > 1000)
			colType -= 1000;
		return colType;
	}

	public synchronized String getColumnTypeName(int column) throws SQLException {
		checkColumnRange(column);
		int colType = statement.getColumnType(column);
		if (colType > 1000)
			colType -= 1000;

		switch (colType) {
		case Types.BIGINT:
			return("BIGINT");    
        case Types.BIT:
			return("BIT");
		case Types.BINARY:
			return("BINARY");
		case Types.CHAR:
			return("CHAR");
        case Types.DATE:
			return("DATE");
		case Types.DECIMAL:
			return("DECIMAL");
        case Types.DOUBLE:
			return("DOUBLE");
		case Types.FLOAT:
			return("FLOAT");
        case Types.INTEGER:
			return("INTEGER");
		case Types.LONGVARBINARY:
			return("LONGVARBINARY");
        case Types.LONGVARCHAR:
			return("LONGVARCHAR");
        case Types.NUMERIC:
			return("NUMERIC");
        case Types.REAL:
			return("REAL");
        case Types.SMALLINT:
			return("SMALLINT");
        case Types.TIME:
			return("TIME");
        case Types.TIMESTAMP:
			return("TIMESTAMP");
		case Types.TINYINT:
			return("TINYINT");
		case Types.VARBINARY:
			return("VARBINARY");
		case Types.VARCHAR:
			return("VARCHAR");
		// This code has no java.sql.Types constant, so it is matched as a literal.
		case -11: // UniqueIdentifier
			return "UNIQUEIDENTIFIER";
		default:
			// Any code not listed, once normalized, falls through to this fixed label.
			return ("UNKNOWN TYPE");
		}
	}

	public boolean isReadOnly(int column) throws SQLException {
		checkColumnRange(column);
		return statement.isReadOnly(column);
	}

	public boolean isSearchable(int column) throws SQLException {
		checkColumnRange(column);
		// Only LONGVARBINARY and LONGVARCHAR are reported as unsearchable; every other type is
		// searchable.
		switch (statement.getColumnType(column)) {
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			return false;
		default:
			return true;
		}
	}

	public boolean isWritable(int column) throws SQLException {
		checkColumnRange(column);
		return !statement.isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		checkColumnRange(column);
		// This gives the same answer as isWritable: any column that is not read-only is reported
		// as definitely writable.
		return !statement.isReadOnly(column);
	}

	public synchronized String getColumnClassName(int column) throws SQLException {
		/*
		 * JDBC 2.0 function getColumnClassName returns the fully-qualified name
		 * of the Java class whose instances are manufactured if the method
		 * ResultSet.getObject is called to retrieve a value from the column.
		 * ResultSet.getObject may return a subclass of the class returned by
		 * this method.
		 */

		checkColumnRange(column);
		// The class name follows the same 1000-offset normalization as getColumnType.
		int colType = statement.getColumnType(column);
		if (colType > 1000)
			colType -= 1000;
		switch (colType) {
		case Types.BIT:
			return ("java.lang.Boolean");
		case Types.DATE:
		case 1091:
			return ("java.sql.Date");
		case Types.TIME:
		case 1092:
			return ("java.sql.Time");
		case Types.TIMESTAMP:
		case 1093:
			return ("java.sql.Timestamp");
		case Types.BIGINT:
			return ("java.lang.Long");
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return ("java.lang.Integer");
		case Types.FLOAT:
		case Types.DOUBLE:
			return ("java.lang.Double");
		case Types.REAL:
			return ("java.lang.Float");
		case Types.NUMERIC:
		case Types.DECIMAL:
			return ("java.math.BigDecimal");
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return ("java.lang.String");
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			// Binary columns report the array type name rather than a fully qualified class name.
			return "byte[]";
		default:
			// Unlisted types report String.
			return ("java.lang.String");
		}
	}
}
