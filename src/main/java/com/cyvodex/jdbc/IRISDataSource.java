package com.cyvodex.jdbc;

import com.cyvodex.util.MachineInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * DataSource and common interface for ConnectionPoolDataSource
 */

public class IRISDataSource extends IRISWrapper implements DataSource {

	// Force driver to get registered
	static IRISDriver driver = null;
	static {
		// Instantiating IRISDriver by name runs its static initializer, which registers it with
		// DriverManager. A failure is only printed, so a DataSource can exist without a registered
		// driver.
		if (driver == null) {

			try {
				driver = (IRISDriver) Class.forName("com.cyvodex.jdbc.IRISDriver").getDeclaredConstructor()
						.newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * These defaults apply until a setter or setURL replaces them. getURL builds its cached URL
	 * from the values current at that moment.
	 */
	private String password = "";
	private String user = "";
	private String database = "USER";
	private String server = "127.0.0.1";
	private String IPv6address = null;
	private String url = null;
	private int port = 51773;
	private PrintWriter logStream = null;

	private String dataSource = null;
	private String description = null;
	private String eventClass = "";
	private int loginTimeout = 0;
	private boolean nodelay = true;
	private int securityLevel = 0;
	private String principalName = null;
	private String sSLConfigName = null;
	private String keyRecoveryPassword = null;
	private int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	private Boolean useSharedMemory = null;
	private int sqlDialect = 0;

	/**
	 * Attempt to obtain a connection using the default username/password.
	 * 
	 * @return a Connection object
	 */
	@Override
	public synchronized Connection getConnection() throws SQLException {
		return getConnection(user, password);
	}

	/**
	 * Attempt to obtain a connection; pooled data sources use the shared
	 * connection pool.
	 * 
	 * @return a Connection object
	 */
	@Override
	public synchronized Connection getConnection(String usr, String pwd) throws SQLException {
		// Called for its side effect. It fixes the cached url from the current fields if none is
		// set yet. After that, later setter changes no longer alter the url.
		getURL();
		// Pooled subclasses go through the shared pool manager and are keyed on this source and
		// the credentials. Plain sources open a new connection on every call.
		if (this instanceof IRISConnectionPoolDataSource) {
			return IRISDriver.CPManager.lookup((IRISConnectionPoolDataSource) this, usr, pwd).getConnection();
		}
		return new IRISConnection(this, usr, pwd, null);
	}

	/**
	 * Get this object's log writer.
	 * 
	 * @return a PrintWriter object representing the log stream for this object.
	 */
	@Override
	public synchronized PrintWriter getLogWriter() {
		return logStream;
	}

	/**
	 * Set this object's log writer.
	 * 
	 * @param out The stream to use for logging activity
	 */
	@Override
	public synchronized void setLogWriter(PrintWriter out) {
		logStream = out;
	}

	/**
	 * Set this object's login timeout.
	 * 
	 * @param seconds The login timeout in seconds.
	 */
	@Override
	public synchronized void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	/**
	 * Get this object's login timeout.
	 * 
	 * @return a number of seconds.
	 */
	@Override
	public synchronized int getLoginTimeout() {
		return loginTimeout;
	}

	public synchronized void setSqlDialect(int dialect) {
		sqlDialect = dialect;
	}

	public synchronized int getSqlDialect() {
		return sqlDialect;
	}

	/**
	 * Set this object's database name.
	 * 
	 * @param databaseName The name of the database to use.
	 */
	public synchronized void setDatabaseName(String databaseName) {
		database = databaseName;
	}

	/**
	 * Get this object's database name.
	 * 
	 * @return The name of the database that this object will use.
	 */
	public synchronized String getDatabaseName() {
		return database;
	}

	/**
	 * Set this object's DataSource name.
	 * 
	 * @param dataSourceName The DataSource name.
	 */
	public synchronized void setDataSourceName(String dataSourceName) {
		dataSource = dataSourceName;
	}

	/**
	 * Get this object's DataSource name.
	 * 
	 * @return The DataSource name for this object.
	 */
	public synchronized String getDataSourceName() {
		return dataSource;
	}

	/**
	 * Set this object's description.
	 * 
	 * @param desc The description string.
	 */
	public synchronized void setDescription(String desc) {
		description = desc;
	}

	/**
	 * Get this object's DataSource description.
	 * 
	 * @return The DataSource description for this object.
	 */
	public synchronized String getDescription() {
		return description;
	}

	/**
	 * Set this object's default password.
	 * 
	 * @param pwd The default password to use when connecting.
	 */
	public synchronized void setPassword(String pwd) {
		password = pwd;
	}

	/**
	 * Get this object's default password.
	 * 
	 * @return The default password that this object will use.
	 */
	public synchronized String getPassword() {
		return password;
	}

	/**
	 * Set this object's server port.
	 * 
	 * @param portNumber The port number to connect to.
	 */
	public synchronized void setPortNumber(int portNumber) {
		port = portNumber;
	}

	/**
	 * Get this object's server port number.
	 * 
	 * @return The port number this object will use.
	 */
	public synchronized int getPortNumber() {
		return port;
	}

	/**
	 * Set this object's server.
	 * 
	 * @param serverName The name or IP address of the server to access
	 */
	public synchronized void setServerName(String serverName) {
		server = serverName;
	}

	/**
	 * Get this object's server name (or IP address).
	 * 
	 * @return The name (or IP address) of the server this object will access.
	 */
	public synchronized String getServerName() {
		if (useSharedMemory == null) {
			return server;
		} else if (useSharedMemory) {
			return "SHM|||||";
		} else if (server.startsWith("SHM") || server.contains("localhost") || server.contains("127.0.0.1")) {
			return MachineInfo.getMachineName();
		}
		return server;
	}

	/**
	 * Set this object's setting for whether shared memory is preferred
	 * 
	 * @param sharedMemory The value of the preference for using shared memory.
	 */
	public synchronized void setSharedMemory(Boolean sharedMemory) {
		useSharedMemory = sharedMemory;
	}

	/**
	 * Get this object's server shared memory setting.
	 * 
	 * @return The current setting for shared memory.
	 */
	public synchronized Boolean getSharedMemory() {
		return useSharedMemory;
	}

	/**
	 * Set this object's IPv6ServerAddress to use when the server address is a
	 * nonstandard IPv6 address
	 * 
	 * @param address The IPv6 address of the server to access
	 */
	public synchronized void setIPv6ServerAddress(String address) {
		IPv6address = address;
	}

	/**
	 * Get this object's IPv6 server address.
	 * 
	 * @return The IPv6 address of the server this object will access.
	 */
	public synchronized String getIPv6ServerAddress() {
		return IPv6address;
	}

	/**
	 * Set this object's default user name.
	 * 
	 * @param username The default user name to use when connecting.
	 */
	public synchronized void setUser(String username) {
		user = username;
	}

	/**
	 * Get this object's default user name.
	 * 
	 * @return The default user name that this object will use.
	 */
	public synchronized String getUser() {
		return user;
	}

	/**
	 * Set this object's event class name.
	 * 
	 * @param eventClassName The event class name to use when connecting.
	 */
	public synchronized void setEventClass(String eventClassName) {
		// Null is normalised to "", so getEventClass never returns null.
		eventClass = eventClassName;
		if (eventClass == null) {
			eventClass = "";
		}
	}

	/**
	 * Get this object's event class name.
	 * 
	 * @return The event class name.
	 */
	public synchronized String getEventClass() {
		return eventClass;
	}

	/**
	 * Set this object's URL.
	 * 
	 * @param u The URL to use when connecting.
	 */
	public synchronized void setURL(String u) throws SQLException {
		int pos;

		if (!u.startsWith("jdbc:IRIS://")) {
			throw new SQLException("Invalid URL: " + u, "S1000");
		}
		// Fields are assigned as parsing proceeds. An exception thrown later leaves url and any
		// earlier fields already changed.
		url = u;
		String rest = url.substring(12);
		// Everything from the first '?' onward is removed here and read only for credentials. A
		// '?' anywhere, even after the database, cuts the rest of the URL.
		rest = parseCredentials(rest);
		if (rest.startsWith("[")) {
			pos = rest.indexOf("]");
			if (pos == -1) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			// A bracketed host sets both IPv6address and server. It must be followed by ":" and
			// then a "/" after the port, or the URL is rejected.
			IPv6address = rest.substring(1, pos);
			server = IPv6address;
			rest = rest.substring(pos + 1);
			if (!rest.startsWith(":")) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			rest = rest.substring(1);
			pos = rest.indexOf("/");
			if (pos == -1) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
		} else {
			pos = rest.indexOf(":");
			if (pos == -1) {
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			server = rest.substring(0, pos);
			rest = rest.substring(pos + 1);
			pos = rest.indexOf("/");
			// With no "/" after the colon, the rest is ignored. Port, database and log settings
			// keep their previous values.
			if (pos == -1) {
				return;
			}
		}
		// A non-numeric port throws NumberFormatException, which is not converted to SQLException.
		port = Integer.parseInt(rest.substring(0, pos));
		rest = rest.substring(pos + 1);
		pos = rest.indexOf("/");
		if (pos == -1) {
			database = rest;
			// A URL with no log segment clears any log writer set earlier.
			logStream = null;
		} else {
			database = rest.substring(0, pos);
			rest = rest.substring(pos + 1);
			pos = rest.indexOf(":");
			if (pos == -1) {
				// An empty log segment also clears the writer. A bad file name throws SQLException
				// after the other fields are already set.
				setLogStream(rest);
			} else {
				setLogStream(rest.substring(0, pos));
				rest = rest.substring(pos + 1);
				parseExtension(rest);
			}
		}
	}

	/**
	 * Get this object's url.
	 * 
	 * @return The url this object will access.
	 */
	public synchronized String getURL() {
		if (url == null) {
			if (server != null) {
				// server is null only after setServerName(null). In that case the bracketed IPv6
				// form is used.
				url = "jdbc:IRIS://" + getServerName() + ":" + port + "/" + database;
			} else {
				url = "jdbc:IRIS://[" + IPv6address + "]:" + port + "/" + database;
			}
		}
		return url;
	}

	/**
	 * Set the nodelay flag.
	 * 
	 * @param noDelay if true, set the nodelay flag; if false, clear the nodelay flag
	 */
	public synchronized void setNodelay(boolean noDelay) {
		nodelay = noDelay;
	}

	/**
	 * Get the value of the nodelay flag.
	 * 
	 * @return If the nodelay flag is set for this object, true is returned,
	 *         otherwise false.
	 */
	public synchronized boolean getNodelay() {
		return nodelay;
	}

	/**
	 * Set the Service Principal Name.
	 * 
	 * @param name the Service Principal Name to use.
	 */
	public synchronized void setServicePrincipalName(String name) {
		principalName = name;
	}

	/**
	 * Get the Service Principal Name.
	 * 
	 * @return the Service Principal Name.
	 */
	public synchronized String getServicePrincipalName() {
		return principalName;
	}

	/**
	 * Set the connection security level.
	 * 
	 * @param level the connection security level to use.
	 */
	public synchronized void setConnectionSecurityLevel(int level) {
		securityLevel = level;
	}

	/**
	 * Get the connection security level.
	 * 
	 * @return the connection security level.
	 */
	public synchronized int getConnectionSecurityLevel() {
		return securityLevel;
	}

	/**
	 * Set the SSL Configuration Name.
	 * 
	 * @param name The SSL Configuration Name to use.
	 */

	public synchronized void setSSLConfigurationName(String name) {
		sSLConfigName = name;
	}

	/**
	 * Get the SSL Configuration Name.
	 * 
	 * @return The SSL Configuration Name.
	 */
	public synchronized String getSSLConfigurationName() {
		return sSLConfigName;
	}

	/**
	 * Set the Key Recovery Password.
	 * 
	 * @param password the Key Recovery Password to use.
	 */
	public synchronized void setKeyRecoveryPassword(String password) {
		keyRecoveryPassword = password;
	}

	/**
	 * Get the Key Recovery Password.
	 * 
	 * @return the Key Recovery Password.
	 */
	public synchronized String getKeyRecoveryPassword() {
		return keyRecoveryPassword;
	}

	/**
	 * Set this object's logging stream name.
	 * 
	 * @param logFile The name of the client-side logging file.
	 */
	public synchronized void setLogFile(String logFile) throws SQLException {
		setLogStream(logFile);
	}

	/**
	 * Set this object's log stream from a file name. A leading "+" deletes any
	 * existing file first.
	 * 
	 * @param logFile The name of the file to use for logging.
	 */
	private synchronized void setLogStream(String logFile) throws SQLException {
		// Null or "" disables logging. Otherwise the file is opened in append mode with autoflush.
		// A leading "+" deletes it first, so the log starts empty.
		if (logFile == null || logFile.equals("")) {
			logStream = null;
		} else {
			try {
				boolean newFile = false;
				if (logFile.startsWith("+")) {
					newFile = true;
					logFile = logFile.substring(1);
				}
				File lf = new File(logFile);
				if (newFile) {
					// The result of delete is ignored. If the file cannot be removed, logging
					// appends to the old content.
					lf.delete();
				}
				logStream = new PrintWriter(new FileOutputStream(lf, true), true);
			} catch (Exception e) {
				throw new SQLException("Invalid log file name: " + logFile, "S1000");
			}
		}
	}

	/**
	 * Get the default transaction isolation level for the connection.
	 * 
	 * @return the default transaction isolation level for the connection
	 */
	public synchronized int getDefaultTransactionIsolation() {
		return isolationLevel;
	}

	/**
	 * Set the default transaction isolation level for the connection.
	 * 
	 * @param level transaction isolation level
	 */
	public synchronized void setDefaultTransactionIsolation(int level) {
		isolationLevel = level;
	}

	/**
	 * Extension format: eventClass[:nodelay[:secure]]. Only "false" clears nodelay and it is never
	 * set back to true here. Only "true" raises securityLevel to 10. Any other value leaves both
	 * unchanged.
	 */
	private void parseExtension(String ext) {
		int pos;

		pos = ext.indexOf(":");
		if (pos == -1) {
			eventClass = ext;
		} else {
			eventClass = ext.substring(0, pos);
			ext = ext.substring(pos + 1);
			pos = ext.indexOf(":");
			if (pos == -1) {
				if (ext.equalsIgnoreCase("false")) {
					nodelay = false;
				}
			} else {
				if (ext.substring(0, pos).equalsIgnoreCase("false")) {
					nodelay = false;
				}
				ext = ext.substring(pos + 1);
				if (ext.equalsIgnoreCase("true")) {
					securityLevel = 10;
				}
			}
		}
	}

	/**
	 * Returns the URL part before '?' and stores the credentials as a side effect. Without
	 * "username=" the user and password are left as they were.
	 */
	private String parseCredentials(String str) {
		String cred;
		int queryPos;
		int pos;

		queryPos = str.indexOf("?");
		if (queryPos == -1) {
			return str;
		}
		cred = str.substring(queryPos + 1);
		pos = cred.indexOf("username=");
		if (pos != -1) {
			// 9 is the length of "username=" and 10 the length of "&password=". For
			// "?username=a&password=b&x=1" the password becomes "b&x=1", because it runs to the
			// end.
			cred = cred.substring(pos + 9);
			pos = cred.indexOf("&password=");
			if (pos != -1) {
				user = cred.substring(0, pos);
				password = cred.substring(pos + 10);
			} else {
				user = cred;
			}
		}
		return str.substring(0, queryPos);
	}

	/**
	 * Not supported.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported.");
	}

}
