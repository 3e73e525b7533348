package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs of the form jdbc:IRIS://. The driver registers itself
 * with the DriverManager when the class is loaded.
 */
public class IRISDriver implements java.sql.Driver {
	/** Connection pool manager */
	static ConnectionPoolManager CPManager;
	private static DriverPropertyInfo[] driverPropertyInfo;

	// Register with DriverManager
	static {
		// If any step throws, the stack trace is printed and registerDriver is never reached, so
		// the driver stays unregistered.
		try {
			Driver d = new IRISDriver();
			CPManager = new ConnectionPoolManager();
			// The size must match the indexes 0 to 12 filled below; adding a property means
			// raising it.
			driverPropertyInfo = new DriverPropertyInfo[13];
			driverPropertyInfo[0] = new DriverPropertyInfo("user", null);
			driverPropertyInfo[0].description = "Username";
			driverPropertyInfo[0].required = true;
			driverPropertyInfo[1] = new DriverPropertyInfo("password", null);
			driverPropertyInfo[1].description = "Password";
			driverPropertyInfo[1].required = true;
			driverPropertyInfo[2] = new DriverPropertyInfo("TCP_NODELAY", null);
			driverPropertyInfo[2].description = "TCP/IP NoDelay Flag";
			driverPropertyInfo[2].required = false;
			driverPropertyInfo[2].choices = new String[] { "true", "false" };
			driverPropertyInfo[3] = new DriverPropertyInfo("SO_SNDBUF", null);
			driverPropertyInfo[3].description = "TCP/IP SO_SNDBUF value";
			driverPropertyInfo[3].required = false;
			driverPropertyInfo[4] = new DriverPropertyInfo("SO_RCVBUF", null);
			driverPropertyInfo[4].description = "TCP/IP SO_RCVBUF value";
			driverPropertyInfo[4].required = false;
			driverPropertyInfo[5] = new DriverPropertyInfo("TransactionIsolationLevel", null);
			driverPropertyInfo[5].description = "Transaction Isolation Level";
			driverPropertyInfo[5].required = false;
			driverPropertyInfo[5].choices = new String[] { "TRANSACTION_READ_COMMITTED",
					"TRANSACTION_READ_UNCOMMITTED" };
			driverPropertyInfo[6] = new DriverPropertyInfo("service principal name", null);
			driverPropertyInfo[6].description = "Service Principal Name";
			driverPropertyInfo[6].required = false;
			driverPropertyInfo[7] = new DriverPropertyInfo("connection security level", null);
			driverPropertyInfo[7].description = "Connection Security Level";
			driverPropertyInfo[7].required = false;
			driverPropertyInfo[7].choices = new String[] { "1", "2", "3", "10" };
			driverPropertyInfo[8] = new DriverPropertyInfo("SSL configuration name", null);
			driverPropertyInfo[8].description = "SSL Configuration Name";
			driverPropertyInfo[8].required = false;
			driverPropertyInfo[9] = new DriverPropertyInfo("key recovery password", null);
			driverPropertyInfo[9].description = "Key Recovery Password";
			driverPropertyInfo[9].required = false;
			driverPropertyInfo[10] = new DriverPropertyInfo("dialect", null);
			driverPropertyInfo[10].description = "SQL Dialect";
			driverPropertyInfo[10].required = false;
			driverPropertyInfo[10].choices = new String[] { "default", "mssql", "sybase" };
			driverPropertyInfo[11] = new DriverPropertyInfo("autobalance", null);
			driverPropertyInfo[11].description = "Automatically balance insertions across the shards of the cluster if possible";
			driverPropertyInfo[11].required = false;
			driverPropertyInfo[11].choices = new String[] { "true", "false" };
			driverPropertyInfo[12] = new DriverPropertyInfo("SharedMemory", null);
			driverPropertyInfo[12].description = "Always use shared memory on localhost";
			driverPropertyInfo[12].required = false;
			driverPropertyInfo[12].choices = new String[] { "true", "false" };
			// Registration comes last, so the driver only becomes visible after CPManager and the
			// property table exist.
			DriverManager.registerDriver(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Driver constructor.
	 */
	public IRISDriver() throws SQLException {
	}

	/**
	 * Check if the driver understands the given URL.
	 * 
	 * @return If the driver understands the URL, it returns true; otherwise false.
	 */
	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// The whole URL is parsed; a non-numeric port makes Integer.parseInt throw
		// NumberFormatException instead of yielding false.
		ConnectInput connIn = checkURL(url);
		return connIn.valid;
	}

	private static ConnectInput checkURL(String url) throws SQLException {
		ConnectInput connIn = new ConnectInput(url);
		int pos;

		if (!url.startsWith("jdbc:IRIS://")) {
			connIn.valid = false;
			return connIn;
		}
		String rest = url.substring(12);
		// The query is cut off first so that "?username=..." cannot be mistaken for part of the
		// host, port or database.
		rest = parseCredentials(rest, connIn);
		// Bracketed form, e.g. "[::1]:1972/USER" gives host "::1" and leaves "1972/USER"; a ":"
		// must follow "]" directly and a "/" must follow the port.
		if (rest.startsWith("[")) {
			pos = rest.indexOf("]");
			if (pos == -1) {
				connIn.valid = false;
				return connIn;
			}
			connIn.host = rest.substring(1, pos);
			rest = rest.substring(pos + 1);
			if (!rest.startsWith(":")) {
				connIn.valid = false;
				return connIn;
			}
			rest = rest.substring(1);
			pos = rest.indexOf("/");
			if (pos == -1) {
				connIn.valid = false;
				return connIn;
			}
		} else {
			// The host ends at the first colon, e.g. "db1:1972/USER/+trace.log:Ev:false:true"
			// gives host "db1", port 1972, database "USER", log file "+trace.log" and extension
			// "Ev:false:true".
			pos = rest.indexOf(":");
			if (pos == -1) {
				connIn.valid = false;
				return connIn;
			}
			connIn.host = rest.substring(0, pos);
			rest = rest.substring(pos + 1);
			pos = rest.indexOf("/");
			// Without a "/" after the port there is no database, so the URL is rejected.
			if (pos == -1) {
				connIn.valid = false;
				return connIn;
			}
		}
		connIn.port = Integer.parseInt(rest.substring(0, pos));
		rest = rest.substring(pos + 1);
		pos = rest.indexOf("/");
		if (pos == -1) {
			connIn.database = rest;
			connIn.logFile = null;
			connIn.valid = true;
			return connIn;
		}
		connIn.database = rest.substring(0, pos);
		rest = rest.substring(pos + 1);
		pos = rest.indexOf(":");
		if (pos == -1) {
			connIn.logFile = rest;
			// An empty log segment, as in "USER/" or "USER/:Ev", is stored as null rather than "".
			if (connIn.logFile.equals("")) {
				connIn.logFile = null;
			}
			connIn.valid = true;
			return connIn;
		}
		connIn.logFile = rest.substring(0, pos);
		if (connIn.logFile.equals("")) {
			connIn.logFile = null;
		}
		rest = rest.substring(pos + 1);
		parseExtension(rest, connIn);
		connIn.valid = true;
		return connIn;
	}

	/**
	 * Reads up to three colon-separated fields: the event class, a nodelay flag that only "false"
	 * changes, and a security flag that only "true" turns into level 10. Anything after a third
	 * colon stays in the last field, so "Ev:false:true:x" sets nodelay false but leaves the
	 * security level untouched.
	 */
	private static void parseExtension(String ext, ConnectInput connIn) {
		int pos;

		pos = ext.indexOf(":");
		if (pos == -1) {
			connIn.eventClass = ext;
		} else {
			connIn.eventClass = ext.substring(0, pos);
			ext = ext.substring(pos + 1);
			pos = ext.indexOf(":");
			if (pos == -1) {
				if (ext.equalsIgnoreCase("false")) {
					connIn.nodelay = false;
				}
			} else {
				if (ext.substring(0, pos).equalsIgnoreCase("false")) {
					connIn.nodelay = false;
				}
				ext = ext.substring(pos + 1);
				if (ext.equalsIgnoreCase("true")) {
					connIn.connectionSecurityLevel = 10;
				}
			}
		}
	}

	/**
	 * 9 and 10 are the lengths of "username=" and "&password="; "?username=a&password=b" yields
	 * user "a" and password "b". The password runs to the end of the query, so any later
	 * parameters become part of it. Without "username=" the query is dropped and the credentials
	 * are left unset.
	 */
	private static String parseCredentials(String str, ConnectInput connIn) {
		int queryPos;
		int pos;
		String cred;

		queryPos = str.indexOf("?");
		if (queryPos == -1) {
			return str;
		}
		cred = str.substring(queryPos + 1);
		pos = cred.indexOf("username=");
		if (pos != -1) {
			cred = cred.substring(pos + 9);
			pos = cred.indexOf("&password=");
			if (pos != -1) {
				connIn.username = cred.substring(0, pos);
				connIn.password = cred.substring(pos + 10);
			} else {
				connIn.username = cred;
			}
		}
		return str.substring(0, queryPos);
	}

	/**
	 * Create a Connection object.
	 * 
	 * @return A Connection for the given URL, or null if the URL is not valid for
	 *         this driver.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		ConnectInput cIn = checkURL(url);
		if (cIn.valid) {
			// A security level of 10 from the URL reaches the connection only through this
			// property; info is created if null, otherwise the caller's own Properties object is
			// modified.
			if (cIn.connectionSecurityLevel == 10) {
				if (info == null) {
					info = new Properties();
				}
				info.setProperty("connection security level", "10");
			}
			return new IRISConnection(url, cIn.host, cIn.port, cIn.database, cIn.logFile, cIn.eventClass, cIn.nodelay,
					info, cIn.username, cIn.password);
		}
		// Returning null rather than throwing tells DriverManager this driver does not handle the
		// URL.
		return null;
	}

	/**
	 * Return the properties supported by this driver.
	 * 
	 * @return Driver property information.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// The same static array is returned every time; url and info are ignored.
		return driverPropertyInfo;
	}

	/**
	 * Get the driver's major version.
	 * 
	 * @return The driver's major version.
	 */
	@Override
	public int getMajorVersion() {
		// Version numbers come from VersionInfo rather than from constants in this class.
		return VersionInfo.getMajorVersion();
	}

	/**
	 * Get the driver's minor version.
	 * 
	 * @return The driver's minor version.
	 */
	@Override
	public int getMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	/**
	 * Return true if JDBC compliant.
	 */
	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * Not supported.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported.");
	}

}
