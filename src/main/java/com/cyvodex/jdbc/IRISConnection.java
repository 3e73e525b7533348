/*
 * Implements a JDBC Connection that talks to the database server over one socket stream: plain
 * TCP, a GSSSocket, an SSL socket, or a shared-memory channel set up after a TCP login.
 * Constructors gather credentials, security level, dialect and logging from Properties or a data
 * source. connect() then runs a HANDSHAKE and a CONNECT exchange that fix the protocol version,
 * encoding and server features. Every later request writes a two-byte code through
 * outMessage.wire, sends it with the next sequence number from messageCount, and usually reads the
 * reply through inMessage, all while holding the messageCount lock so requests and replies of
 * different threads never interleave. The class also keeps prepared-statement and pre-parse
 * caches, savepoints and client info, plus a registry tying local objects to OREF strings with a
 * queue of OREFs to report as closed.
 */
package com.cyvodex.jdbc;

import com.cyvodex.jgss.GSSSocket;
import com.cyvodex.jsse.SSLSocketFactory;
import com.cyvodex.shm.SharedMemorySocket;
import com.cyvodex.shm.SharedMemoryType;
import com.cyvodex.sqf.Address;
import com.cyvodex.sqf.Master;
import com.cyvodex.util.MachineInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class IRISConnection extends IRISWrapper implements Connection {

	private String logFileName;
	/**
	 * Prepared-statement cache keyed by server cursor number. addCachedPrepare fills it,
	 * updateCache trims unowned entries, and clearCache and resetConnection empty it.
	 */
	PrepareCollection cachedPrepares = null;

	/**
	 * Counter behind getServerCursorNumber. It is pre-incremented, so the first number handed out
	 * is 1, and resetConnection sets it back to 0.
	 */
	int nextServerCursorNumber = 0;
	/**
	 * One cursor number waiting to be reused by getServerCursorNumber; -1 means none is waiting.
	 */
	int recycledServerCursorNumber = -1;

	public InStream inMessage = null; 
	public OutStream outMessage = null; 

	/**
	 * Statement whose fetch may still have replies unread on the shared stream;
	 * checkOutStandingFetches reads them out.
	 */
	IRISStatement activeFetchStatement;

	int delimitedIds = 0;

	String url = null;
	protected String user = null; 
	protected MessageCount messageCount;
	
	InputStream inputStream;
	OutputStream outputStream;
	/**
	 * Hold the TCP streams after a switch to shared memory replaces inputStream and outputStream.
	 */
	InputStream savedinputStream;
	OutputStream savedoutputStream;

	/**
	 * Starts at PROTOCOL_VERSION via init(), and connect() replaces it with the version the server
	 * returns in the handshake. Later checks such as protocolVersion > 51 therefore test the
	 * server's value.
	 */
	public int protocolVersion;
	int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	/**
	 * Bit mask of isolation levels read from the login reply; setTransactionIsolation accepts a
	 * level only if all of its bits are in this mask.
	 */
	int supportedIsolationLevels;

	public ConnectionInfo connectionInfo;

	/**
	 * Properties the connection was opened with. cancelStatement opens its second connection with
	 * them, and getProperty reads options such as PipeJDBC from them.
	 */
	Properties moreConnectionInfo;

	/**
	 * Non-null for a connection handed out by a pool; close() then resets and releases it instead
	 * of disconnecting.
	 */
	IRISPooledConnection pooled = null;

	/**
	 * Maps SQL text to parsed statement details; addPrePreparseCache caps it at
	 * PRE_PREPARSE_CACHE_MAX_SIZE entries.
	 */
	Map<String, CachedSQL> prePreparseCache;
	
	/**
	 * Job number read from the login reply. cancelStatement parses it as an int to name the
	 * session to interrupt, and it also tags the log.
	 */
	private String irisJobNumber = "-1";

	private Socket socket = null;
	private SharedMemorySocket shmSocket = null;
	protected String password = null; 
	/**
	 * Starts true and turns false only after a successful login in connect() or in the
	 * stream-based constructors; most methods test it before touching the streams.
	 */
	private boolean closed = true; 
	private boolean autoCommit = true;
	private boolean isReadOnly = false;
	private SQLWarning warnings = null;
	private int securityLevel;
	private String principalName;
	private String sSLConfigName;
	private String keyRecoveryPassword;
	private Map<String, Savepoint> savepoints;
	private int savepointId = 0;
	private Properties clientInfo;
	private int sqlDialect = 0;
	private int streamPrefetchSize = 0;
	private int queryPrefetchSize = 32768;
	/**
	 * Bit flags from Feature; the default 0x3 sets both OptfastSelect and OptfastInsert. With
	 * protocol above 56 it is sent at login and replaced by the value the server returns.
	 */
	protected int FeatureOption = 0x3;

	protected SocketChannel socketChannel;
	ByteBuffer byteBuffer;
	/**
	 * The xep methods write dataLen + 14 bytes from the caller's array, the same count as this
	 * buffer's size, so those arrays must hold that many bytes.
	 */
	final ByteBuffer headerBuffer = ByteBuffer.allocate(14);

	public boolean isGateway = false;
	/**
	 * Maps an OREF string to the local Java object it stands for. mapLocalObjectToOREF fills it in
	 * gateway mode, and mapLocalObjectFromOREF consults it first.
	 */
	public Map<String,Object> orefRegistry = new HashMap<String,Object>();
	public Map<String,String> orefToClassMap;
	/**
	 * Holds proxies only through weak references, so a proxy nobody else holds can be collected
	 * and is rebuilt on the next lookup.
	 */
	public ConcurrentMap<String, WeakReference<IRISObject> > irisObjectProxyMap;
	/**
	 * OREFs queued for reporting; getClosedIrisObjects drains it into one comma-separated string.
	 */
	public ArrayList<String> irisObjectProxyClosed = new ArrayList<String>();
	public static int CLOSED_PROXY_UPDATE_THRESHOLD = 100;
	public boolean disableOutputRedirect = true;
	public Map<Object, Method> onDestructRegistry;

	private static final int PRE_PREPARSE_CACHE_MAX_SIZE = 50;
	public LogFileStream logFile = null;

	/**
	 * Snapshot of a statement's parsed details, stored in prePreparseCache under its SQL text;
	 * refCount starts at 1.
	 */
	static class CachedSQL {
		int hasReturnValue;
		IRISStatement.StatementType statementType;
		String sqlText;
		ParameterCollection parameters;
		int resultSetConcurrency;
		ListWriter additionalParameterInfo;
		int refCount;

		CachedSQL(IRISStatement stmt) {
			hasReturnValue = stmt.hasReturnValue;
			statementType = stmt.statementType;
			sqlText = stmt.sqlText;
			resultSetConcurrency = stmt.resultSetConcurrency;
			parameters = new ParameterCollection(stmt.parameters, false);
			additionalParameterInfo = stmt.additionalParameterInfo;
			refCount = 1;
		}
	}

	/**
	 * Adds the server cursor and result metadata so a prepared statement can be reused without
	 * another prepare. An entry whose ownedBy is null counts as unowned, and only unowned entries
	 * can be evicted by updateCache.
	 */
	static final class CachedPrepare extends CachedSQL {
		int serverCursorNumber;
		Statement ownedBy;
		List<IRISStatement.Column> columns;
		boolean hasStreamColumns;
		boolean hasStreamParameters;
		boolean multipleResultSets;
		int statementFeatureOption;
		int maxRowItemCount;
		int keyCount;
		boolean shardedInsert;

		CachedPrepare(IRISStatement stmt, boolean setOwner) {
			super(stmt);
			serverCursorNumber = stmt.serverCursorNumber;
			if (setOwner) {
				ownedBy = stmt;
			} else {
				ownedBy = null;
			}
			if (stmt.columns != null) {
				// The new list holds the same Column objects, so later changes to the statement's
				// list itself don't reach the cached entry.
				columns = new ArrayList<IRISStatement.Column>(stmt.columns);
			}
			hasStreamColumns = stmt.hasStreamColumns;
			hasStreamParameters = stmt.hasStreamParameters;
			multipleResultSets = stmt.multipleResultSets;
			statementFeatureOption = stmt.statementFeatureOption;
			maxRowItemCount = stmt.maxRowItemCount;
			keyCount = stmt.keyCount;
			shardedInsert = stmt.shardedInsert;
		}
	}

	/**
	 * DriverManager path. An explicit user and password override the properties and are written
	 * back into them. Since connect() keeps props as moreConnectionInfo, a later cancel connection
	 * logs in with the same values.
	 */
	IRISConnection(String jdbcUrl, String host, int port, String database, String logPath, 
			String eventClass, boolean nodelay, Properties props, String userName, String pass) throws SQLException 
	{
		init();
		url = jdbcUrl;

		String sec = props.getProperty("connection security level");
		if (sec != null) {
			securityLevel = Integer.parseInt(sec);
			// Levels 1 to 3 need a service principal name for the GSSSocket. Level 10 reads an
			// optional SSL configuration name and key recovery password. Other levels read nothing
			// more here.
			if (securityLevel > 0 && securityLevel < 4) {
				principalName = props.getProperty("service principal name");
				if (principalName == null) {
					throw new SQLException("No Service Principal Name: " +
							"Connection Security Level is: " + securityLevel);
				}
			} else if (securityLevel == 10) {
				sSLConfigName = props.getProperty("SSL configuration name");
				keyRecoveryPassword = props.getProperty("key recovery password");
			}
		}

		if (userName != null) {
			user = userName;
			props.setProperty("user", userName);
		} else {
			user = props.getProperty("user");
		}

		if (pass != null) {
			password = pass;
			props.setProperty("password", pass);
		} else {
			password = props.getProperty("password");
		}

		if (logPath != null) {
			props.setProperty("log", logPath);
		} else {
			logPath = props.getProperty("log");
		}

		// A log file that cannot be opened is dropped quietly. Only when ISC_JDBC_LOG_VERBOSE is
		// set does the IOException end the constructor as an SQLException.
		if (logPath != null) {
			try {
				logFile = new LogFileStream(logPath);
				logFileName = logPath;
				if (System.getenv("ISC_JDBC_LOG_VERBOSE") != null) {
					System.out.println("Logging to: " + new File(logPath).getAbsolutePath());
				}
			} catch (IOException ex) {
				logFile = null;
				if (System.getenv("ISC_JDBC_LOG_VERBOSE") != null) {
					throw new SQLException(ex);
				}
			}
		}

		if (!closed) {
			return;
		}

		// A missing or non-numeric SQLDialect makes parseInt throw, and a number outside 0..2 is
		// out of range; both fall back to SQL_DIALECT_DEFAULT. Example: "5" becomes 0.
		try {
			sqlDialect = Integer.parseInt(props.getProperty("SQLDialect"));
			if (sqlDialect > SQL_DIALECT_SYBASE || sqlDialect < SQL_DIALECT_DEFAULT) {
				sqlDialect = SQL_DIALECT_DEFAULT;
			}
		} catch (Exception ex) {
			sqlDialect = SQL_DIALECT_DEFAULT;
		}

		// Without a FeatureOption property, parseInt(null) throws and the default 0x3 is restored.
		try {
			FeatureOption = Integer.parseInt(props.getProperty("FeatureOption"));
		} catch (Exception ex) {
			FeatureOption = 0x3;
		}

		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		// DriverManager's login timeout is in seconds; connect() multiplies it by 1000 for the
		// socket read timeout used during login.
		connect(host, port, database, eventClass, DriverManager.getLoginTimeout(), nodelay, props);

	}

	/**
	 * Creates an unconnected object: closed stays true, so every method that checks it reports
	 * "Connection not open".
	 */
	public IRISConnection() {
		init();
		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	/**
	 * Data-source path. Settings come from the data source, connect() receives empty Properties,
	 * and the pool owner is recorded so close() returns the session to the pool instead of ending
	 * it.
	 */
	protected IRISConnection(IRISDataSource ds, String userName, String pass, IRISPooledConnection pooledConnection) throws SQLException {
		init();

		securityLevel = ds.getConnectionSecurityLevel();
		if (securityLevel > 0 && securityLevel < 4) {
			principalName = ds.getServicePrincipalName();
			if (principalName == null) {
				throw new SQLException("No Service Principal Name: " +
						"Connection Security Level is: " + securityLevel);
			}
		} else if (securityLevel == 10) {
			sSLConfigName = ds.getSSLConfigurationName();
			keyRecoveryPassword = ds.getKeyRecoveryPassword();
		}

		url = ds.getURL();
		user = userName;
		password = pass;
		pooled = pooledConnection;
		sqlDialect = ds.getSqlDialect();

		// If the log writer cannot be wrapped, logging stays off and the constructor still
		// succeeds.
		PrintWriter pw = ds.getLogWriter();
		if (pw != null) {
			try {
				logFile = new LogFileStream(pw);
			} catch (IOException ex) {
				logFile = null;
			}
		}

		isolationLevel = ds.getDefaultTransactionIsolation();
		connect(ds.getServerName(), ds.getPortNumber(), ds.getDatabaseName(), ds.getEventClass(), 
				ds.getLoginTimeout(), ds.getNodelay(), new Properties());
		// A cancel's second connection logs in with these and the security settings, as on a
		// DriverManager connection
		moreConnectionInfo.setProperty("user", user);
		moreConnectionInfo.setProperty("password", password);
		if (securityLevel > 0)
			moreConnectionInfo.setProperty("connection security level", Integer.toString(securityLevel));
		if (principalName != null)
			moreConnectionInfo.setProperty("service principal name", principalName);
		if (sSLConfigName != null)
			moreConnectionInfo.setProperty("SSL configuration name", sSLConfigName);
		if (keyRecoveryPassword != null)
			moreConnectionInfo.setProperty("key recovery password", keyRecoveryPassword);
	}

	boolean isFastOption() {
		return isFastSelectOption() || isFastInsertOption();
	}

	boolean isFastSelectOption() {
		return ((FeatureOption & Feature.OptfastSelect) == Feature.OptfastSelect);
	}

	boolean isFastInsertOption() {
		return ((FeatureOption & Feature.OptfastInsert) == Feature.OptfastInsert);
	}
	
	static class Feature {
		static final int NoOption = 0x0;
		static final int OptfastSelect = 0x1;
		static final int OptfastInsert = 0x2;
		static final int OptSharding = 0x4;
		static final int OptParallel = 0x8;
	}

	/**
	 * Wraps streams and a socket that are already open, so no handshake or login is sent. The
	 * protocol version drops to the given one if that is smaller, and the URL is rebuilt from the
	 * socket's local address.
	 */
	public IRISConnection(Object inStream, Object outStream, Object sock, String namespace, 
			int portNumber, int protocol, Object logStream) throws Exception {

		init();
		if (protocolVersion > protocol) {
			protocolVersion = protocol;
		}

		closed = false;
		isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

		socket = (Socket)sock;
		InetAddress inetAddress = socket.getLocalAddress();
		String ip = inetAddress.getHostAddress();
		if (inetAddress instanceof Inet6Address) {
			url = "jdbc:IRIS://[" + ip + "]:" + portNumber + "/" + namespace;
		} else {
			url = "jdbc:IRIS://" + ip + ":" + portNumber + "/" + namespace;
		}	
		
		logFile = (LogFileStream)logStream;

		// Sets fixed credentials. This path sends no login, so they matter only to code that later
		// reads user and password, such as getMaster.
		user = "_SYSTEM";
		password = "SYS";
		inputStream = ((InStream)inStream).inputStream;
		outputStream = ((OutStream)outStream).outputStream;
		inMessage = (InStream)inStream;
		outMessage = (OutStream)outStream;
		

	}

	/**
	 * Delegates with no log path, so the address's own log file is used.
	 */
	public IRISConnection(Address address, Properties props) throws SQLException {
		this(address, props, null);
	}

	/**
	 * Credentials reach the main constructor only when the address has them; otherwise null makes
	 * it read user and password from props. The event class is empty and TCP_NODELAY is on.
	 */
	public IRISConnection(Address address, Properties props, String logPath) throws SQLException {
		this(address.jdbc(), address.host, address.port, address.namespace, logPath == null ? address.logFile : logPath, "",  true, props, address.hasCredentials() ? address.user : null,
				address.hasCredentials() ? address.password : null);
	}

	/**
	 * Used only by getNamespaces. No handshake happens, so the connection keeps PROTOCOL_VERSION
	 * and a default ConnectionInfo. init() runs last: it replaces messageCount with a fresh one
	 * but leaves connectionInfo and the stream fields alone.
	 */
	private IRISConnection(InStream inStream, OutStream outStream, LogFileStream logStream, String userName, String pass) throws Exception {
		messageCount = new MessageCount();
		protocolVersion = PROTOCOL_VERSION;
		connectionInfo = new ConnectionInfo();
		closed = false;
		logFile = logStream;
		user = userName;
		password = pass;
		inputStream = inStream.inputStream;
		outputStream = outStream.outputStream;
		inMessage = inStream;
		outMessage = outStream;
		// The InStream passed in was built without a connection, so it is linked to this one here.
		inMessage.connection = this;
		init();
	}

	/**
	 * Only statements without execParams are cached, and only while fewer than 50 entries exist.
	 * Once the cache is full, new SQL is never added and nothing is evicted. Adding the same SQL
	 * again replaces its entry.
	 */
	void addPrePreparseCache(String sql, IRISStatement stmt) {
		if (prePreparseCache.size() < PRE_PREPARSE_CACHE_MAX_SIZE && stmt.execParams == null) {
			prePreparseCache.put(sql, new CachedSQL(stmt));
		}
	}

	/**
	 * Every constructor calls this. It resets security fields and creates the caches, messageCount
	 * and clientInfo, which must exist before any request is sent.
	 */
	private void init() {
		protocolVersion = PROTOCOL_VERSION;
		securityLevel = 0;
		principalName = null;
		sSLConfigName = null;
		keyRecoveryPassword = null;
		cachedPrepares = new PrepareCollection();
		messageCount = new MessageCount();
		prePreparseCache = new ConcurrentHashMap<>();
		clientInfo = new Properties();
		isGateway = false;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The SQL is returned unchanged; no escape translation happens here.
	 */
	@Override
	public String nativeSQL(String query) throws SQLException {
		return query;
	}

	@Override
	public synchronized void setAutoCommit(boolean enableAutoCommit) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		autoCommit = enableAutoCommit;
		synchronized (messageCount) {
			if (autoCommit) {
				outMessage.wire.writeHeader(AUTOCOMMIT_ON);
			} else {
				outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
			}
			outMessage.send(messageCount.getCount());
		}
	}

	@Override
	public synchronized boolean getAutoCommit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return autoCommit;
	}

	@Override
	public void commit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Holding messageCount across both the send and the read keeps another thread's request
		// from slipping in between and taking this reply.
		synchronized (messageCount) {
			outMessage.wire.writeHeader(COMMIT);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}

	@Override
	public void rollback() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(ROLLBACK);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}

	@Override
	public synchronized void close() throws SQLException {
		if (closed) {
			return;
		}
		if (pooled != null) {
			closePooledConnection();
			return;
		}

		closed = true;
		cachedPrepares.clear();
		try {
			// DISCONNECT is sent only while the active channel reports connected. Errors from
			// sending and from closing are swallowed so they don't stop the local teardown below.
			if ((shmSocket == null && socket.isConnected()) || 
					(shmSocket != null && shmSocket.isConnected())
					) {
				synchronized (messageCount) {
					outMessage.wire.writeHeader(DISCONNECT);
					outMessage.send(messageCount.getCount());
				}
			}
		} catch (Exception ex) {
		}
		try {
			if (shmSocket != null) {
				shmSocket.close();
			} else {
				socket.close();
			}
		} catch (Exception ex) {
		}
		socket = null;
		if (logFile != null) {
			logFile.close();
			logFile = null;
		}
		outMessage = null;
		inMessage = null;
		clientInfo = null;
		moreConnectionInfo = null;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public synchronized DatabaseMetaData getMetaData() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return new IRISDatabaseMetaData(this);
	}

	@Override
	public synchronized void setReadOnly(boolean readOnly) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		isReadOnly = readOnly;
	}

	@Override
	public synchronized boolean isReadOnly() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return isReadOnly;
	}

	/**
	 * The catalog name is ignored, and getCatalog returns null whenever the connection is open.
	 */
	@Override
	public void setCatalog(String catalog) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return null;
	}

	@Override
	public synchronized void setTransactionIsolation(int level) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Protocols above 51 negotiate the level with the server; older ones decide locally from
		// fixed rules.
		if (protocolVersion > 51) {
			// A level passes only if every bit it has is in the server's mask. Example: mask 3
			// accepts READ_COMMITTED (2), since 3 & 2 == 2, but rejects SERIALIZABLE (8), since 3
			// & 8 == 0.
			if ((supportedIsolationLevels & level) == level) {
				synchronized (messageCount) {
					outMessage.wire.writeHeader(ISOLATION_LEVEL);
					outMessage.wire.set(level);
					outMessage.send(messageCount.getCount());
					inMessage.readMessage(0, 0, 0);
					// The reply carries the level the server applied. A different value raises an
					// error and leaves isolationLevel unchanged.
					if (level != inMessage.wire.getInt()) {
						throw new SQLException("Server Rejected isolation level: " + level, "S1000", 460);
					}
				}
				isolationLevel = level;
			} else {
				throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
			}
		} else {
			// Older protocols know only read uncommitted and read committed. Any other level that
			// passes the checks below, such as TRANSACTION_READ_VERIFIED (32), reaches the last
			// else and is sent and stored as READ_COMMITTED.
			if (isolationLevel == level) {
				return;
			}
			if (Connection.TRANSACTION_NONE == level ||
					Connection.TRANSACTION_REPEATABLE_READ == level ||
					Connection.TRANSACTION_SERIALIZABLE == level) {
				throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
			}
			// A server whose mask is exactly READ_UNCOMMITTED cannot be switched to READ_COMMITTED
			// on this path.
			if (supportedIsolationLevels == TRANSACTION_READ_UNCOMMITTED && Connection.TRANSACTION_READ_COMMITTED == level) {
				throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
			}
			synchronized (messageCount) {
				if (level == Connection.TRANSACTION_READ_UNCOMMITTED) {
					outMessage.wire.writeHeader(READ_UNCOMMITTED);
					isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else {
					outMessage.wire.writeHeader(READ_COMMITTED);
					isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
				}
				outMessage.send(messageCount.getCount());
			}
		}
	}

	@Override
	public synchronized int getTransactionIsolation() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Sends 0 in place of a level and returns the int the server answers, not the cached
		// field.
		if (protocolVersion > 51) {
			int level;
			synchronized (messageCount) {
				outMessage.wire.writeHeader(ISOLATION_LEVEL);
				outMessage.wire.set(0);
				outMessage.send(messageCount.getCount());
				inMessage.readMessage(0, 0, 0);
				level = inMessage.wire.getInt();
			}
			return level;
		} else {
			return isolationLevel;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		warnings = null;
	}

	/**
	 * Request codes. Each is two ASCII bytes that writeHeader places in the message header to name
	 * the request type.
	 */
	final static byte[] HANDSHAKE = {'H', 'S'};
	final static byte[] CONNECT = {'C', 'N'};
	final static byte[] DISCONNECT = {'D', 'C'};
	final static byte[] PREPARE = {'P', 'P'};
	final static byte[] DIRECT_UPDATE = {'D', 'U'}; 
	final static byte[] DIRECT_QUERY = {'D', 'Q'}; 	
	final static byte[] DIRECT_STORED_PROCEDURE = {'D', 'S'};
	final static byte[] PREPARE_DIALECT = {'P', 'D'};
	final static byte[] DIRECT_EXECUTE_DIALECT = {'D', 'D'};
	final static byte[] PREPARED_UPDATE_EXECUTE = {'P', 'U'};
	final static byte[] PREPARED_QUERY_EXECUTE = {'P', 'Q'};
	final static byte[] FETCH_DATA = {'F', 'D'};
	final static byte[] CLOSE_CURSOR = {'C', 'C'};
	final static byte[] PREPARE_STORED_PROCEDURE = {'S', 'P'};
	final static byte[] STORED_PROCEDURE_UPDATE_EXECUTE = {'S', 'U'};
	final static byte[] STORED_PROCEDURE_QUERY_EXECUTE = {'S', 'Q'};
	final static byte[] STORED_PROCEDURE_FETCH_DATA = {'S', 'F'};
	final static byte[] EXECUTE_MULTIPLE_RESULT_SETS = {'M', 'S'};
	final static byte[] MULTIPLE_RESULT_SETS_FETCH_DATA = {'M', 'D'};
	final static byte[] GET_MORE_RESULTS = {'M', 'R'};
	final static byte[] GET_STREAM_SIZE = {'S', 'S'};
	final static byte[] OPEN_STREAM = {'O', 'S'};
	final static byte[] READ_STREAM = {'J', 'S'};
	final static byte[] STORE_BINARY_STREAM = {'S', 'B'};
	final static byte[] STORE_CHARACTER_STREAM = {'S', 'M'};
	final static byte[] STREAM_GET_BYTES = {'G', 'B'};
	final static byte[] STREAM_SET_BYTES = {'S', 'Z'};
	final static byte[] STREAM_TRUNCATE = {'S', 'X'};
	final static byte[] STREAM_GET_POSITION = {'G', 'P'};
	final static byte[] CLOSE_STREAM = {'C', 'S'};
	final static byte[] STREAM_RELEASE_READ_LOCK = {'S', 'R'};
	final static byte[] STREAM_SET_PREFETCH_SIZE = {'S', 'N'};
	final static byte[] GET_RESULT_SET_OBJECT = {'F', 'R'};
	final static byte[] COMMIT = {'T', 'C'};
	final static byte[] ROLLBACK = {'T', 'R'};
	final static byte[] READ_COMMITTED = {'R', 'C'};
	final static byte[] READ_UNCOMMITTED = {'R', 'U'};
	final static byte[] ISOLATION_LEVEL = {'I', 'L'};
	final static byte[] AUTOCOMMIT_OFF = {'A', 'F'};
	final static byte[] AUTOCOMMIT_ON = {'A', 'N'};
	final static byte[] TOGGLE_SYNCHRONOUS_COMMIT = {'T', 'S'};
	final static byte[] GET_AUTO_GENERATED_KEYS = {'G', 'G'};
	final static byte[] IN_TRANSACTION = {'I', 'T'};
	final static byte[] JDBC_BESTROWID = {'B', 'R'};
	final static byte[] JDBC_CATALOGS = {'C', 'A'};
	final static byte[] JDBC_COLUMNPRIV = {'C', 'P'};
	final static byte[] JDBC_COLUMNS = {'C', 'O'};
	final static byte[] JDBC_CROSSREFERENCE = {'C', 'R'};
	final static byte[] JDBC_EXPORTEDKEYS = {'E', 'K'};
	final static byte[] JDBC_IMPORTEDKEYS = {'I', 'K'};
	final static byte[] JDBC_INDEXINFO = {'I', 'I'};
	final static byte[] JDBC_PRIMARYKEYS = {'P', 'K'};
	final static byte[] JDBC_PROCEDURECOL = {'P', 'C'};
	final static byte[] JDBC_PROCEDURES = {'P', 'R'};
	final static byte[] JDBC_SCHEMAS = {'S', 'C'};
	final static byte[] JDBC_TABLEPRIV = {'T', 'P'};
	final static byte[] JDBC_TABLES = {'T', 'A'};
	final static byte[] JDBC_TABLETYPES = {'T', 'T'};
	final static byte[] JDBC_TYPEINFO = {'T', 'I'};
	final static byte[] JDBC_VERSIONCOL = {'V', 'C'};
	final static byte[] JDBC_UDTS = {'U', 'T'};
	final static byte[] JDBC_SUPER_TYPES = {'S', 'Y'};
	final static byte[] JDBC_SUPER_TABLES = {'S', 'L'};
	final static byte[] JDBC_GET_ATTRIBUTES = {'A', 'T'};
	final static byte[] JDBC_GET_FUNCTION_COLUMNS = {'F', 'C'};
	final static byte[] JDBC_GET_FUNCTIONS = {'F', 'N'};
	final static byte[] JDBC_CLIENT_INFO_PROPERTIES = {'C', 'F'};
	final static byte[] SET_CLIENT_INFO_PROPERTIES = {'C', 'G'};
	final static byte[] JDBC_PSEUDO_COLUMNS = {'C', 'H'};
	final static byte[] GET_SCHEMA = {'G', 'S'};
	final static byte[] EXECUTE_STATIC_CURSOR = {'E', 'X'};
	final static byte[] DIRECT_STATIC_CURSOR = {'D', 'X'};
	final static byte[] FETCH_STATIC_CURSOR = {'F', 'X'};
	final static byte[] UPDATE_CACHE = {'U', 'C'};
	final static byte[] RESET_CONNECTION = {'R', 'N'};
	final static byte[] GET_SERVER_ERROR = {'O', 'E'};
	final static byte[] EXECUTE_STATEMENT_BATCH = {'E', 'B'};
	final static byte[] CLOSE_STATEMENT = {'C', 'U'};
	final static byte[] SET_QUERY_PREFETCH_SIZE = {'P', 'B'};
	final static byte[] EXTERNAL_INTERUPT = {'E', 'I'};
	final static byte[] GET_IRIS_INFO = {'C', 'I'};
	final static byte[] PING = {'P', 'G'};
	final static byte[] PING_TWO = {'P', '2'};
	final static byte[] COMPARE_TIMESTAMP = {'C', 'V'};
	final static byte[] SEND_TWO_FACTOR_TOKEN = {'2', 'F'};
	final static byte[] IS_TWO_FACTOR_ENABLED = {'2', 'E'};

	/**
	 *  The maximum size of the statement cache allowed.
	 */
	int maxCacheSize = 500;
	
	/**
	 *  The number of items to remove every time we reach the maximum size.
	 */	
	int itemsToRemove = 100;

	/**
	 * Reply codes a caller may pass as allowError so that processError returns them instead of
	 * throwing. 504 is a selector there that allows both 100 and 404.
	 */
	static final int ALLOW_ERROR_0 = 0;
	static final int ALLOW_ERROR_100 = 100;
	static final int ALLOW_ERROR_403 = 403;
	static final int ALLOW_ERROR_404 = 404;
	static final int ALLOW_ERROR_417 = 417;
	static final int ALLOW_ERRORS_100_AND_404 = 504;
	
	/**
	 * Values for sqlDialect; the DriverManager constructor resets anything outside 0..2 to
	 * SQL_DIALECT_DEFAULT.
	 */
	static final int SQL_DIALECT_DEFAULT = 0;
	static final int SQL_DIALECT_MSSQL = 1;
	static final int SQL_DIALECT_SYBASE = 2;
	/**
	 * Isolation level beyond the java.sql constants; connect() lowers it to READ_COMMITTED when
	 * the protocol is below 52.
	 */
	public static final int TRANSACTION_READ_VERIFIED = 32;

	
	/**
	 * Hands out message sequence numbers. count starts at -1 and each getCount adds 2, giving 1,
	 * 3, 5 and so on. resetConnection sets count back to -1 so a reused session starts again at 1.
	 */
	protected static final class MessageCount {

		int count = -1;

		public final synchronized int getCount() {
			count += 2;
			return count;
		}
	}

	/**
	 * Transforms len bytes of inp into a new array. Each byte is XORed with 0xa7, added to the
	 * remaining count modulo 256, rotated left five bits within the byte, and stored in reversed
	 * position. Example with two bytes: inp[0] gets +1 and lands in out[1], and inp[1] gets +0 and
	 * lands in out[0].
	 */
	private byte[] encode(int len, byte[] inp) 
	{
		byte out[] = new byte[len];
		int i = 0;
		while (len > 0) {
			int tmp;
			len--;
			tmp = (((inp[i] ^ 0xa7) & 0xff) + len) & 0xff;
			out[len] = (byte)(tmp << 5 | tmp >> 3);
			i++;
		}
		return out;
	}

	/**
	 * Same transform for text: only the low byte of each char changes and the high byte is kept.
	 * An empty string returns null, which connect() never passes because it checks the length
	 * first.
	 */
	private String encodew(String s) 
	{
		int len = s.length();
		int i = 0;
		char inChar[] = s.toCharArray(); 
		char outChar[] = new char[len];
		while (len > 0) {
			int tmp;
			int original;
			len--;
			original = (int)inChar[i];
			tmp = (((inChar[i] ^ 0xa7) & 0xff) + len) & 0xff;
			outChar[len] = (char)(original & 0xff00 | ((tmp << 5 | tmp >> 3) & 0xff));
			i++;
		}
		if (i == 0) {
			return null;
		}
		return new String(outChar);
	}

	/**
	 * Overrides socket defaults from the TCP_NODELAY, SO_SNDBUF and SO_RCVBUF properties. It runs
	 * after connect() sets its own defaults, so these values win. Boolean.valueOf makes anything
	 * but "true" (any case) false, and a non-numeric size becomes an SQLException with code 461.
	 */
	private void configureSocket(Properties p) throws SQLException {
		if (p == null) {
			return;
		}
		try {
			String option = p.getProperty("TCP_NODELAY");
			if (option != null) {
				socket.setTcpNoDelay(Boolean.valueOf(option));
			}
			option = p.getProperty("SO_SNDBUF");
			if (option != null) {
				socket.setSendBufferSize(Integer.parseInt(option));
			}
			option = p.getProperty("SO_RCVBUF");
			if (option != null) {
				socket.setReceiveBufferSize(Integer.parseInt(option));
			}
		} catch (Exception ex) {
			throw new SQLException("Bad socket option: " + ex.getMessage(),
					               "08S01", 461);
		}
	}
	
	/**
	 * Keeps the full string, then reads major and minor from the text starting 8 characters past
	 * "Version", which skips the word and one separator. Example: "... Version 5.3.1" gives 5 and
	 * 3. Failures are ignored: the old numbers stay, or only the major is set if the minor part
	 * doesn't parse.
	 */
	private void parseServerVersion(String svrVersion) throws SQLException {
		connectionInfo.serverVersion = svrVersion; 
		try {
			String versionNumber = svrVersion.substring(svrVersion.indexOf("Version") + 8);
			String[] versions = versionNumber.split("\\x2E"); //"." character!
			connectionInfo.serverMajorVersion = Integer.parseInt(versions[0]);
			connectionInfo.serverMinorVersion = Integer.parseInt(versions[1]);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Chooses between TCP and shared memory, opens the socket for the security level, then runs
	 * HANDSHAKE and CONNECT under the messageCount lock. Any exception closes whatever was opened
	 * and becomes an SQLException with state 08S01 and code 461.
	 */
	protected synchronized void connect(String host, int port, String database, String eventClass, 
			int timeout, boolean nodelay, Properties prop) throws SQLException {

		boolean supportsSHM = false;
		boolean useSHMIfPossible = false;
		// Shared memory is considered only with security level 0 on the three checked operating
		// systems. If detection throws, both flags stay false and TCP is used.
		try {
			boolean isWindows = MachineInfo.getOSInfo()[8] == 2;
			boolean isMac = System.getProperty("os.name").equalsIgnoreCase("Mac OS X");
			boolean isLinux = System.getProperty("os.name").equalsIgnoreCase("Linux");
			supportsSHM = securityLevel == 0 && (isWindows || isMac || isLinux);
			useSHMIfPossible = supportsSHM; //Can always set SharedMemory=false in Properties if not wanted
		} catch (Exception e) {
		}
		
		// A host starting with "SHM|" asks for shared memory directly from the URL.
		boolean isSharedMemoryConnection = host.startsWith("SHM|");
		Boolean sharedMemoryProperty = null; 

		// Null credentials become empty strings, which the CONNECT message later sends as null
		// fields.
		if (user == null) {
			user = "";
		}
		if (password == null) {
			password = "";
		}

		SSLContext sslctx = null;
		// Keeping prop as moreConnectionInfo is what lets cancelStatement and getProperty see
		// these options, including the user and password written in by the constructor.
		if (prop != null) {
			moreConnectionInfo = prop;
			// Unrecognised values leave isolationLevel as the caller set it.
			String option = prop.getProperty("TransactionIsolationLevel");
			if (option != null) {
				if (option.equals("TRANSACTION_READ_COMMITTED")) {
					isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
				} else if (option.equals("TRANSACTION_READ_UNCOMMITTED")) {
					isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
				} else if (option.equals("TRANSACTION_READ_VERIFIED")) {
					isolationLevel = TRANSACTION_READ_VERIFIED; 
				}
			}

			option = prop.getProperty("dialect");
			if (option != null) {
				if (option.equals("sybase")) {
					sqlDialect = SQL_DIALECT_SYBASE;
				} else if (option.equals("mssql")) {
					sqlDialect = SQL_DIALECT_MSSQL;
				}
			}
			
			option = prop.getProperty("SharedMemory");
			if (option != null) {
				// Only the exact text "true" enables it; any other value counts as an explicit
				// false.
				if (option.equals("true")) {
					sharedMemoryProperty = true;
				} else {
					sharedMemoryProperty = false;
				}
			}

			// A supplied SSLContext forces security level 10, rules out shared memory, and takes
			// precedence over the connection security level property.
			sslctx = (SSLContext)prop.get("SSLContext");
			if (sslctx != null) {
				securityLevel = 10;
				supportsSHM = false;
			} else {
				String sec = prop.getProperty("connection security level");
				if (sec != null) {
					supportsSHM = false;
					securityLevel = Integer.parseInt(sec);
					if (securityLevel > 0 && securityLevel < 4) {
						principalName = prop.getProperty("service principal name");
						if (principalName == null) {
							throw new SQLException("No Service Principal Name: " +
								"Connection Security Level is: " + securityLevel);
						}
					} else if (securityLevel == 10) {
						sSLConfigName = prop.getProperty("SSL configuration name");
						keyRecoveryPassword = prop.getProperty("key recovery password");
					}
				}
			}
		}
		
		if (supportsSHM && !isSharedMemoryConnection) {
			if (sharedMemoryProperty != null) {
				//Connection hasn't been decided by URL, check properties instead
				if (sharedMemoryProperty) {
					host = "SHM|||||";
					isSharedMemoryConnection = true;
				} else {
					isSharedMemoryConnection = false;
				}
			} else {
				if ((host.contentEquals("127.0.0.1") || host.toLowerCase().contentEquals("localhost")) && useSHMIfPossible) {
					//connection will be over localhost, so SharedMemory should be used if possible
					isSharedMemoryConnection = true;
					host = "SHM|||||";
				}
			}
		} else if (!supportsSHM) { //we must connect over TCP/IP
			if (isSharedMemoryConnection) { //User tried doing a SHM Connection but their Host cannot do it
				host = "127.0.0.1"; //Alter the host so that we don't connect with an invalid address
			}
			isSharedMemoryConnection = false;
		} else {
			if (sharedMemoryProperty != null && sharedMemoryProperty == false) { //user explicitly wants to use TCP/IP over loopback
				host = "127.0.0.1"; //Alter the host so that we don't connect with an invalid address
				isSharedMemoryConnection = false;
			}
		}

		try {

			if (securityLevel == 0) {
				// An instance whose runtime class has this exact name uses a SocketChannel and a
				// 50,000,000-byte buffer. The timeout, buffer and keep-alive settings in the else
				// branch don't apply to it.
				if (this.getClass().getName().equals("com.cyvodex.omnidb.Connection")) {
					byteBuffer = ByteBuffer.allocate(50 * 1000 * 1000);
					socketChannel = SocketChannel.open(new java.net.InetSocketAddress(host, port));
					socket = socketChannel.socket();					
				} else {
					socket = new Socket();
					// The login timeout in seconds becomes a read timeout in milliseconds, e.g. 30
					// becomes 30000; it is reset to 0 after login.
					socket.setSoTimeout(timeout * 1000);
					socket.setTcpNoDelay(nodelay);
					socket.setSendBufferSize(32768);
					socket.setReceiveBufferSize(32768);
					socket.setKeepAlive(true);
					configureSocket(prop);	
					
					SocketAddress sa;
					if (isSharedMemoryConnection) {
						sa = new InetSocketAddress("127.0.0.1", port);
					} else {
						sa = new InetSocketAddress(host, port);
					}
					socket.connect(sa);
				}
			} else if (securityLevel > 0 && securityLevel < 4) {
				socket = new GSSSocket(host, port, principalName, securityLevel, user, password);
			} else if (securityLevel == 10) {
				if (sslctx != null) {
					socket = sslctx.getSocketFactory().createSocket(host, port);
				} else {
					SSLSocketFactory sf = new SSLSocketFactory(sSLConfigName, keyRecoveryPassword);
					socket = sf.createSocket(host, port);
				}
			}

			// A security level not handled above leaves socket null, so this line throws and the
			// catch reports a communication link failure.
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			outMessage = new OutStream(this);
			inMessage = new InStream(this);

			// Both request/reply pairs of the login run under one lock.
			synchronized (messageCount) {
				outMessage.wire.writeHeader(HANDSHAKE);
				// The first 2-byte value of the reply replaces protocolVersion, so every later
				// version check tests the server's answer.
				outMessage.wire.set2ByteInt(protocolVersion);
				outMessage.send(messageCount.getCount());
				// When readMessage returns 417, the string that follows in the reply becomes the
				// exception message.
				if (inMessage.readMessage(0, 0, ALLOW_ERROR_417) == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461);
				}
				protocolVersion = inMessage.wire.getRaw2ByteInt();
				if (protocolVersion < 39) {
					throw new SQLException("Protocol mismatch; only protocols >= 39 supported", "08S01", 461);
				}
				
				// Below protocol 57, shared memory is turned off and the login continues as plain
				// TCP.
				if (protocolVersion < 57) {
					supportsSHM = false;
					isSharedMemoryConnection = false;
				}
				
				// The reply continues with a Unicode flag and the server encoding. The
				// ConnectionInfo built from them is set on both streams before CONNECT so that the
				// strings below are encoded for that server.
				boolean isUnicode = (inMessage.wire.getRaw2ByteInt() == 1);
				String serverLocale = inMessage.wire.readServerEncoding();
				connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicode);
				inMessage.setLocale(this);
				outMessage.wire.setConnectionInfo(connectionInfo);

				// Fields follow in this order: database, user, password, OS user, machine,
				// program, OS info, host, event class, auto-commit, isolation level, and
				// FeatureOption when the protocol is above 56. Reordering them changes the message
				// layout.
				outMessage.wire.writeHeader(CONNECT);
				outMessage.wire.set(database);
				if (user == null || user.length() == 0) {
					outMessage.wire.setNull();
				} else {
					// Unicode servers get the char-wise transform; others get the string's bytes
					// in the server encoding run through encode().
					if (isUnicode) {
						outMessage.wire.set(encodew(user));
					} else {
						byte[] userBytes = user.getBytes(serverLocale);
						outMessage.wire.set(encode(userBytes.length, userBytes));
					}
				}
				if (password == null || password.length() == 0) {
					outMessage.wire.setNull();
				} else {
					if (isUnicode) {
						outMessage.wire.set(encodew(password));
					} else {
						byte[] passwordBytes = password.getBytes(serverLocale);
						outMessage.wire.set(encode(passwordBytes.length, passwordBytes));
					}
				}

				String userName = MachineInfo.getUserName();
				String machineName = MachineInfo.getMachineName();
				String applicationName = MachineInfo.getExeName();
				String hostIP = socket.getLocalAddress().getHostAddress();
				
				// These five entries seed clientInfo, and setClientInfo later accepts only these
				// names.
				clientInfo.put("ApplicationName", applicationName);
				clientInfo.put("ClientHostname", hostIP);
				clientInfo.put("ClientUser", userName);
				clientInfo.put("MachineName", machineName);
				clientInfo.put("UserInfo", "");
				outMessage.wire.set(userName);
				outMessage.wire.set(machineName);
				outMessage.wire.set(applicationName);
				outMessage.wire.set(MachineInfo.getOSInfo());
				// For shared memory, the validated SHM host string is sent in place of the local
				// IP.
				if (isSharedMemoryConnection) {
					host = SharedMemorySocket.ValidateHostString(host);
					outMessage.wire.set(host);
				} else {
					outMessage.wire.set(hostIP);
				}
			
				outMessage.wire.set(eventClass);
				// Auto-commit is sent as 1 for on and 2 for off.
				if (autoCommit) {
					outMessage.wire.set(1);
				} else {
					outMessage.wire.set(2);
				}
				// protocols < 52 fall back to TRANSACTION_READ_COMMITTED for levels above 3

				if (protocolVersion < 52 && isolationLevel > 3) {
					// Example: TRANSACTION_READ_VERIFIED (32) or TRANSACTION_REPEATABLE_READ (4)
					// on protocol 51 is sent as 2.
					isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
				}
				outMessage.wire.set(isolationLevel);
				if (protocolVersion > 56) {
					outMessage.wire.set(FeatureOption);
				}
				outMessage.send(messageCount.getCount());
				
				if (inMessage.readMessage(0, 0, ALLOW_ERROR_417) == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461);
				}
				// For shared memory the version string is parsed again below, because it then
				// carries a directory after a '|'.
				parseServerVersion(inMessage.wire.getString());
				
				if (isSharedMemoryConnection) {
					// The non-greedy group splits at the first '|': "A|B|C" gives version "A" and
					// directory "B|C". Without a '|' the whole string is the version and the
					// directory is empty.
					Pattern pattern = Pattern.compile("^(.*?)\\|(.*)$"); 
					Matcher matcher = pattern.matcher(connectionInfo.serverVersion);
					boolean matches = matcher.find();
					parseServerVersion(matches ? matcher.group(1) : connectionInfo.serverVersion); 
					String cacheInstallDir = matches ? matcher.group(2) : "";

					shmSocket = new SharedMemorySocket(host, database, cacheInstallDir, SharedMemoryType.JNI);
				}
				
				// The remaining reply fields must be read in exactly this order; skipping or
				// reordering a read shifts every later value.
				delimitedIds = inMessage.wire.getInt();

				inMessage.wire.getInt(); // skipped

				// setTransactionIsolation tests requested levels against this mask.
				supportedIsolationLevels = inMessage.wire.getInt();

				// The job number tags log output and is what cancelStatement sends to interrupt
				// this session.
				irisJobNumber = inMessage.wire.getString();
				if (logFile != null) {
					logFile.setJobID(irisJobNumber);
				}

				if (protocolVersion > 41) {
					connectionInfo.sqlEmptyString = inMessage.wire.getInt();
				}
				if (protocolVersion > 56) {
					// The returned value replaces the requested feature options, so
					// isFastSelectOption and isFastInsertOption reflect it.
					FeatureOption = inMessage.wire.getInt();
				}
			}
			// After login the read timeout is cleared to 0, so later reads wait without a limit.
			closed = false;
			socket.setSoTimeout(0);
			
			if (isSharedMemoryConnection) {
				
				try {
					if (logFile != null) {
						logFile.logApi("Attempting to connect over shared memory");
					}
					// The TCP socket is closed only after shmSocket.connect succeeds. If that call
					// fails, the session continues on the TCP socket and streams that already
					// logged in.
					shmSocket.connect(irisJobNumber, timeout);
					socket.close(); //close over TCP/IP socket
					socket = shmSocket;
					savedoutputStream = outputStream;
					savedinputStream = inputStream;
					outputStream = shmSocket.getOutputStream();
					inputStream = shmSocket.getInputStream();
					outMessage = new OutStream(this);
					// The new InStream reuses the wire object already used on the TCP stream while
					// reading from the shared memory stream.
					inMessage = new InStream(this, inMessage.wire); //reuse the existing wire
					outMessage.wire.setConnectionInfo(connectionInfo);
					inMessage.setLocale(this);
				} catch (Exception ex) {
					if (logFile != null) {
						logFile.logApi(ex.getMessage());
					}
					shmSocket = null;
					isSharedMemoryConnection = false;	
					host = "localhost"; //fall back to the TCP/IP connection
				} catch (Error er) {
					if (logFile != null) {
						logFile.logApi(er.getMessage());
					}
					shmSocket = null;
					isSharedMemoryConnection = false;
					host = "localhost";
				}
				
				if (logFile != null) {
					String logMsg = (shmSocket == null)
							  ? "Error connecting over shared memory, continuing over TCP/IP"
							  : "Successfully connected over shared memory";
					logFile.logApi(logMsg);
				}

			}
			// hostname records the host actually used, which getMaster later connects to: the SHM
			// string, "localhost" after a fallback, or the original host.
			connectionInfo.hostname = host;
			connectionInfo.port = port;
			connectionInfo.namespace = database;
		} catch (Exception e) {
			// Either socket may still be null here; the resulting exceptions are swallowed along
			// with any close failure.
			try {
				socket.close();
			} catch (Exception ignored) {
				;
			}
			try {
				shmSocket.close();
			} catch (Exception ignored) {
				;
			}
			throw new SQLException("[CyvoDex IRIS JDBC] Communication link failure: " + e.getMessage(), "08S01", 461, e);
		}
	}
	
	/**
	 * True once connect() set up a shared memory channel that a fallback didn't drop.
	 */
	public boolean isUsingSharedMemory() {
		return shmSocket != null;
	}

	public boolean isServerUnicode() {
		return connectionInfo.isUnicodeServer;
	}

	public String getServerLocale() {
		return connectionInfo.serverLocale;
	}

	/**
	 * Returns a clone rather than the live object.
	 */
	public ConnectionInfo getConnectionInfo() {
		return (ConnectionInfo)connectionInfo.clone();
	}

	public void setConnectionInfo(ConnectionInfo info) {
		connectionInfo = info;
	}

	/**
	 * Non-poolable statements are not cached, and an entry with the same cursor number is
	 * replaced.
	 */
	void addCachedPrepare(IRISStatement stmt, boolean setOwner) throws SQLException {
		if (!stmt.poolable) {
			return;
		}
		cachedPrepares.put(stmt.serverCursorNumber, new CachedPrepare(stmt, setOwner));
	}

	/**
	 * Runs only when unowned entries exceed maxCacheSize. It copies the cache into a TreeMap and
	 * walks cursor numbers in ascending order, removing unowned entries with refCount 1 first,
	 * then 2, and so on, restarting the walk at each level. It stops when itemsToRemove entries
	 * are gone or the level passes 10. Example: with maxCacheSize 500 and itemsToRemove 100, 501
	 * unowned entries at refCount 1 lose the 100 with the lowest cursor numbers.
	 */
	void updateCache() throws SQLException {
		if(cachedPrepares.getUnownedCount() <= maxCacheSize)
			return;

		int refLevel = 1;
		// Only the first removedCount slots are filled and sent.
		int[] removedKeys = new int[itemsToRemove];
		int removedCount = 0;
		try{
			
			cachedPrepares.writeLock();
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			TreeMap<Integer, CachedPrepare> treeMap = new TreeMap(cachedPrepares);
			Set<Integer> keys = treeMap.keySet();
			Iterator<Integer> iter = keys.iterator();
			
			cachedPrepares.releaseWriteLock();
	
	    	CachedPrepare element;
	    	Integer key = iter.next();
	    	while (true) {
	    		element = treeMap.get(key);
				if (element.ownedBy == null) {
	 				if (element.refCount == refLevel) {
	 					removedKeys[removedCount] = key;
	 					cachedPrepares.remove(removedKeys[removedCount++]);
	 				}
					if (removedCount == itemsToRemove || refLevel > 10) {
						break;
					}
				}
				if (!iter.hasNext()) {
					refLevel++;
					iter = keys.iterator();
				}
				key = iter.next();
	    	}
		}catch (Exception ex) {
			cachedPrepares.releaseWriteLock();
		}
		if (removedCount == 0) {
			return;
		}

		// The dropped cursor numbers go to the server as a count followed by each number; nothing
		// is sent when none were removed.
		synchronized (messageCount) {
			outMessage.wire.writeHeader(UPDATE_CACHE);
			outMessage.wire.set(removedCount);
			for (int j = 0; j < removedCount; j++) {
				outMessage.wire.set(removedKeys[j]);
			}
			outMessage.send(messageCount.getCount());
		}
	}

	/**
	 * Cancels by opening a second connection with the same URL and properties. That connection
	 * sends this connection's job number and the statement's cursor number, and try-with-resources
	 * closes it on return.
	 */
	void cancelStatement(IRISStatement statement) throws SQLException {

		try (IRISConnection newConn = (IRISConnection)DriverManager.getConnection(url, moreConnectionInfo)) {
			synchronized(newConn.messageCount) {
				newConn.outMessage.wire.writeHeader(0, EXTERNAL_INTERUPT);
				newConn.outMessage.wire.set(Integer.parseInt(statement.connection.irisJobNumber));
				newConn.outMessage.wire.set(statement.serverCursorNumber);
				newConn.outMessage.send(newConn.messageCount.getCount());
				int err = newConn.inMessage.readMessage(0, 0, 0);
				// Any nonzero reply code is a failure. Every SQLException, including one from
				// opening the connection, is rethrown with state HY018.
				if (err != 0) {
					throw new SQLException("CyvoDex IRIS Cancel failure", "HY018");
				}
			}
			return;
		} catch (SQLException ex) {
			throw new SQLException("CyvoDex IRIS Cancel failure: " + ex.getMessage(), "HY018");
		}

	}
	
	/**
	 * Reads a fetch still pending on the shared stream so a new request doesn't start while its
	 * replies are unread. It acts only while the statement has reads outstanding, its result set
	 * reference is set, and fetching is not done.
	 */
	protected void checkOutStandingFetches() throws SQLException  {
		// check for outstanding OOB fetch
		if ( activeFetchStatement != null && activeFetchStatement.outstandingReads > 0 && 
				activeFetchStatement.weakResultSetReference != null && !activeFetchStatement.fetchDone) {
			activeFetchStatement.readPendingFetch();
		}
	}
	
	/**
	 * With send false the cache is cleared only locally. With send true, protocols above 50 send a
	 * count of 0 and clear everything locally. Older protocols send the size followed by every
	 * cursor number, removing each entry as it is written.
	 */
	void clearCache(boolean send) throws SQLException {
		int size = cachedPrepares.size();
		if (size == 0) {
			return;
		}
		Iterator<Integer> iter = cachedPrepares.keySet().iterator();
		if (send) {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(UPDATE_CACHE);
				if (protocolVersion > 50) {
					cachedPrepares.clear();
					outMessage.wire.set(0);
					outMessage.send(messageCount.getCount());
					return;
				}

				outMessage.wire.set(size);
				while (iter.hasNext()) {
					Integer key = iter.next();
					CachedPrepare element = cachedPrepares.get(key);
					outMessage.wire.set(element.serverCursorNumber);
					iter.remove();
				}
				outMessage.send(messageCount.getCount());
			}
		} else {
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
			}
		}
	}

	/**
	 * Always throws. On a closed connection the code maps to a fixed message without contacting
	 * the server. Otherwise GET_SERVER_ERROR fetches the server's text, with "General error" if
	 * that request fails too.
	 */
	void getServerError(int returnCode) throws SQLException {
		String state = getSQLState(returnCode);
		if (closed) {
			switch (returnCode) {
			case 98:
				throw new SQLException("License Violation", state, returnCode);
			case 99:
				throw new SQLException("Privilege Violation", state, returnCode);
			case 112:
				throw new SQLException("Access violation", state, returnCode);
			case 400:
				throw new SQLException("Fatal error occurred", state, returnCode);
			case 401:
				throw new SQLException("Fatal Connection error", state, returnCode);
			case 402:
				throw new SQLException("Invalid Username/Password", state, returnCode);
			case 405:
				throw new SQLException("Unable to read from communication device", state, returnCode);
			case 406:
				throw new SQLException("Unable to Write to Server", state, returnCode);
			case 407:
				throw new SQLException("Unable to Write to Server Master", state, returnCode);
			case 408:
				throw new SQLException("Unable to start server", state, returnCode);
			case 409:
				throw new SQLException("Invalid server function", state, returnCode);
			case 410:
				throw new SQLException("Invalid Directory", state, returnCode);
			case 450:
				throw new SQLException("Unable to send client message", state, returnCode);
			case 451:
				throw new SQLException("Unable to receive server message", state, returnCode);
			case 452:
				throw new SQLException("Message sequencing error", state, returnCode);
			case 453:
				throw new SQLException("Error in User Initialization Code", state, returnCode);
			case 460:
				throw new SQLException("General error", state, returnCode);
			case 461:
				throw new SQLException("Communication link failure", state, returnCode);
			case 462:
				throw new SQLException("Memory allocation failure", state, returnCode);
			case 464:
				throw new SQLException("Function sequence error", state, returnCode);
			case 469:
				throw new SQLException("Driver not capable", state, returnCode);
			default: 
				throw new SQLException("General error", state, returnCode);
			}
		} else {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(GET_SERVER_ERROR);
				outMessage.wire.set(returnCode);
				outMessage.send(messageCount.getCount());
				int err = inMessage.readMessage(0, 0, 0);
				if (err != 0) {
					throw new SQLException("General error", state, returnCode);
				}
				throw new SQLException(inMessage.wire.getString(), state, returnCode);
			}
		}
	}
	
	/**
	 * Maps a server code to a five-character SQLSTATE; unlisted codes give S1000. Example: 402
	 * gives 28000, and getServerError on a closed connection reports it as an invalid username or
	 * password.
	 */
	static String getSQLState(int returnCode) {
		switch (returnCode) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 25:
		case 26:
		case 27:
		case 28:
		case 32:
		case 34:
		case 35:
		case 36:
		case 37:
		case 41:
		case 42:
		case 51:
		case 53:
		case 56:
		case 58:
		case 59:
		case 60:
		case 61:
			return "37000";

		case 30:
		case 33:
		case 39:
			return "S0002";

		case 31:
			return "S0022";

		case 62: 
			return "21S01";

		case 103: 
			return "34000";

		case 104: 
		case 108: 
			return "23000";

		case 402:
			return "28000";

		case 413:
		case 452:
		case 461:
			return "08S01";

		case 450:
			return "S1T00";

		case 462:
			return "S1001";

		case 463:
			return "S1002";

		case 464: 
			return "S1010";

		case 465: 
			return "S1090";

		case 466:
			return "S1093";

		case 467:
			return "S1097";

		case 468:
			return "S1106";

		case 469: 
			return "S1C00";

		case 470:
			return "01S02";

		case 471:
			return "3C000";

		case 1004:
			return "01004";

		case 1031:
			return "42000";

		case 7001: 
			return "07001";
		case 7006: 
			return "07006";
		case 22003: 
			return "22003";
		case 22005: 
			return "22005";
		case 22008: 
			return "22008";
		case 24000: 
			return "24000";

		default:
			return "S1000";
		}
	}

	public String getIRISJobID() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return irisJobNumber;
	}
	
	public void setIRISJobID(String jobNumber) throws SQLException {
		irisJobNumber = jobNumber;
	}

	private synchronized void closePooledConnection() throws SQLException {
		try {
			resetConnection(true);
		} catch (SQLException ex) {
			// A session that cannot be reset has lost its server: the pool hears of the error.
			pooled.error(ex);
		}
	}

	/**
	 * With send true, the server is told to reset and the session goes back to the pool. Either
	 * way the local state returns to a fresh login's defaults: sequence numbers restart at 1,
	 * cursor numbers at 1, read uncommitted, auto-commit on, and an empty prepared cache.
	 */
	synchronized void resetConnection(boolean send) throws SQLException {
		synchronized (messageCount) {
			if (send) {
				outMessage.wire.writeHeader(RESET_CONNECTION);
				outMessage.wire.set(1);
				outMessage.wire.set(0);
				outMessage.send(messageCount.getCount());
				pooled.release();
			}
			messageCount.count = -1;
			nextServerCursorNumber = 0;
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
			autoCommit = true;
			cachedPrepares.clear();
		}
	}

	/**
	 * Returns error unchanged when allowError permits it, or when allowError is -1 so the caller
	 * can inspect any code; otherwise getServerError throws. Example: error 404 with allowError
	 * 504 returns 404, but error 403 with 504 throws.
	 */
	int processError(int error, int allowError) throws SQLException {
		if (error == ALLOW_ERROR_100 && (allowError == ALLOW_ERROR_100 || allowError == ALLOW_ERRORS_100_AND_404)) {
			return ALLOW_ERROR_100;
		} 
		if (error == ALLOW_ERROR_403 && allowError == ALLOW_ERROR_403) {
			return ALLOW_ERROR_403;
		}
		if (error == ALLOW_ERROR_417 && allowError == ALLOW_ERROR_417) {
			return ALLOW_ERROR_417;
		}
		if (error == ALLOW_ERROR_404 && (allowError == ALLOW_ERROR_404 || allowError == ALLOW_ERRORS_100_AND_404)) {
			return ALLOW_ERROR_404;
		}
		if (allowError == -1) {
			return error;
		}
		getServerError(error);
		return error;
	}

	/**
	 * Warnings form a chain: the first becomes the head, and later ones are appended with
	 * setNextWarning.
	 */
	private void addWarning(SQLWarning warning) {
		if (warnings == null) {
			warnings = warning;
		} else {
			synchronized (warnings) {
				warnings.setNextWarning(warning);
			}
		}
	}

	public Object getOutMessage() {
		return outMessage;
	}

	public Object getInMessage() {
		return inMessage;
	}

	/**
	 * allowError -1 makes the reply code come back instead of raising, and any nonzero code is
	 * read as an open transaction.
	 */
	public boolean inTransaction() throws SQLException {
		if (protocolVersion < 41) {
			throw new SQLException("Not supported for protocol < 41", "IM001");
		}
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		boolean inTrans;
		synchronized (messageCount) {
			outMessage.wire.writeHeader(IN_TRANSACTION);
			outMessage.send(messageCount.getCount());
			int error = inMessage.readMessage(0, 0, -1);
			inTrans = (error != 0);
		}
		return inTrans;
	}

	private PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, String autoKeyColumns) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}	
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql, autoKeyColumns);
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Opens a result set over a result already held on the server, using a new forward-only
	 * statement's own streams. Reply code 100 means no rows, so fetchDone is set before the column
	 * metadata is read.
	 */
	public synchronized java.sql.ResultSet getIRISResultSet(String oref) throws SQLException {
		IRISStatement statement = new IRISStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		synchronized (messageCount) {
			statement.output.wire.writeHeader(0, GET_RESULT_SET_OBJECT);
			statement.output.wire.set(oref);
			statement.output.wire.set(0);
			statement.output.send(messageCount.getCount());
			int error = statement.input.readMessage(0, 0, ALLOW_ERROR_100);
			if (error == ALLOW_ERROR_100) {
				statement.fetchDone = true;
			}
			statement.columnInfo(statement.input.wire);
		}
		return new IRISResultSet(statement, oref); 
	}

	/**
	 * Returns elapsed seconds for the given number of round trips; 3 pings taking 150 ms give
	 * 0.15, and times 0 gives about 0.
	 */
	public float ping(int times) throws SQLException {
		long start = System.currentTimeMillis();
		for (int i = 0; i < times; ++i) {
			synchronized(messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());			
				inMessage.readMessage(0, 0, 0);
			}
		}
		return (System.currentTimeMillis() - start)/1000.0f; 
	}

	/**
	 * Sends PING_TWO messages carrying a string of itemSize 'x' characters: itemType 0 sends
	 * itemCount copies, and any other type sends the size and one copy. Flavor 3 replies carry a
	 * count and, for type 0, that many strings, which are read and discarded. The nodelay setting
	 * stays on the socket afterwards.
	 */
	public float ping(int flavor, int itemSize, int itemCount, int itemType, int times, boolean nodelay, int reserved) throws SQLException {
		try {
			socket.setTcpNoDelay(nodelay);
		} catch (Exception ex) {
			;
		}
		String item = "";
		for (int j = 0; j < itemSize; j++) {
			item += ("x");
		}

		long start = System.currentTimeMillis();
		for (int i = 0; i < times; i++) {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(PING_TWO);
				outMessage.wire.set(flavor);
				outMessage.wire.set(reserved);
				outMessage.wire.set(itemType);
				if (itemType == 0) {
					outMessage.wire.set(itemCount);
					for (int k = 0; k < itemCount; k++) {
						outMessage.wire.set(item);
					}
				} else {
					outMessage.wire.set(itemSize);
					outMessage.wire.set(item);
				}
				outMessage.send(messageCount.getCount());			
				inMessage.readMessage(0, 0, 0);
				
				if (flavor == 3) {
					int resItems = inMessage.wire.getInt();
					if (itemType == 0) {
						for (int j = 0; j < resItems; j++) {
							inMessage.wire.getString();
						}
					}
				}
			}
		}
		return (System.currentTimeMillis() - start)/1000.0f; 
	}

	public static String[] getNamespaces(String host, int port, String username, 
			String password, String logFileName) throws Exception {
		LogFileStream logFile = null;
		if (host.toUpperCase().startsWith("SHM|")) {
			host = "127.0.0.1";
		}
		Socket socket = new Socket(host, port); 
		OutStream output;
		InStream input;
		try {
			if (logFileName != null && !logFileName.equals("")) {
				logFile = new LogFileStream(logFileName);
			}
			output = new OutStream(socket.getOutputStream(), logFile);
			input = new InStream(socket.getInputStream(), logFile);
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
		return getNamespaces(input, output, username, password, socket);
	}

	/**
	 * Asks for the namespace list without the HANDSHAKE and CONNECT exchange, using the minimal
	 * private constructor. User and password are sent as given, with sequence number 0. Assigning
	 * the socket lets close() at the end of the try send DISCONNECT and close it.
	 */
	public static String[] getNamespaces(InStream input, OutStream output, String username, 
			String password, Socket sock) throws Exception 
			{
		try (IRISConnection conn = new IRISConnection(input, output, null, username, password)) {
			conn.socket = sock;
			synchronized(conn.messageCount) {
				conn.outMessage.wire.setConnectionInfo(conn.connectionInfo);
				conn.outMessage.wire.writeHeader(0, GET_IRIS_INFO);
				conn.outMessage.wire.set(conn.user);
				conn.outMessage.wire.set(conn.password);
				conn.outMessage.send(0);
				conn.inMessage.readMessage(0, 0, ALLOW_ERROR_100);
			}
			// The reply is a count followed by that many namespace names.
			int namespaceCount = conn.inMessage.wire.getInt();
			String namespaces[] = new String[namespaceCount];
			for (int j = 0; j < namespaceCount; j++) {
				namespaces[j] = conn.inMessage.wire.getString();
			}
			return namespaces;
		} catch (SQLException ex) {
			throw new SQLException("getNamespaces failed: " + ex.getMessage());
		}
	}

	/**
	 * Each present property is sent as a numeric tag followed by its value, and MachineName is
	 * never sent. The reply is read before the lock is released.
	 */
	private void sendSetClientInfo(Properties info) throws SQLException {
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SET_CLIENT_INFO_PROPERTIES);
			// MachineName has no pair here (the server takes it at connect), so it is not counted
			outMessage.wire.set(info.containsKey("MachineName") ? info.size() - 1 : info.size());
			if (info.containsKey("ApplicationName")) {
				outMessage.wire.set(13);
				outMessage.wire.set(info.getProperty("ApplicationName"));
			} 
			if (info.containsKey("ClientHostname")) {
				outMessage.wire.set(12);
				outMessage.wire.set(info.getProperty("ClientHostname"));
			} 
			if (info.containsKey("ClientUser")) {
				outMessage.wire.set(11);
				outMessage.wire.set(info.getProperty("ClientUser"));
			}

			if (info.containsKey("UserInfo")) {
				outMessage.wire.set(20);
				outMessage.wire.set(info.getProperty("UserInfo"));
			}
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}

	public void setSQLDialect(int dialect) {
		sqlDialect = dialect;
	}

	public int getSQLDialect() {
		return sqlDialect;
	}

	/**
	 * Adds name to info only if properties has it and its value differs from clientInfo; a null
	 * value counts as "". The local clientInfo is updated here, before anything is sent.
	 */
	private void modifyClientInfo(String name, Properties properties, Properties info) {
		if (properties.containsKey(name)) {
			String value = properties.getProperty(name);
			if (value == null) {
				value = "";
			}
			if (clientInfo.getProperty(name).equals(value)) {
				return;
			}
			clientInfo.put(name, value);
			info.put(name, value);
		}
	}

	/**
	 * Security levels 2 and 3 give 50000; all other levels give 10000000.
	 */
	int getMaxSendBuffSize() {
		if (securityLevel == 2 || securityLevel == 3) {
			return 50000;
		} else {
			return 10000000;
		}
	}

	/**
	 * Same split: 50000 for levels 2 and 3, otherwise 100000.
	 */
	int getSendStreamImmeadiateSize() {
		if (securityLevel == 2 || securityLevel == 3) {
			return 50000;
		} else {
			return 100000;
		}
	}

	/**
	 * From protocol 44 on, a recycled number is reused once and its slot cleared. Otherwise the
	 * next number is handed out, starting from 1.
	 */
	synchronized int getServerCursorNumber() {
		if (protocolVersion >= 44 && recycledServerCursorNumber != -1) {
			int cursorNumber = recycledServerCursorNumber;
			recycledServerCursorNumber = -1;
			return cursorNumber;
		}
		nextServerCursorNumber++;
		return nextServerCursorNumber;
	}

	/**
	 * Protocols below 48 report false without asking the server.
	 */
	public boolean isTwoFactorEnabled() throws Exception {
		if (protocolVersion < 48) {
			return false;
		}
		boolean enabled;
		synchronized(messageCount) {
			outMessage.wire.writeHeader(IS_TWO_FACTOR_ENABLED);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			enabled = inMessage.wire.getBoolean();
		}
		return enabled;
	}

	public void sendTwoFactorToken(String tokenName) throws Exception {
		if (protocolVersion < 48) {
			throw new Exception("Unsupported for protocol versions < 48");
		}
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SEND_TWO_FACTOR_TOKEN);
			outMessage.wire.set(tokenName);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Scroll-sensitive is downgraded to scroll-insensitive with a warning on this connection,
		// not an exception.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			addWarning(new SQLWarning("createStatement called with TYPE_SCROLL_SENSITIVE " +
					"which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		return new IRISStatement(this, resultSetType, resultSetConcurrency, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Prepared statements support only the default dialect; other dialects must go through
		// createStatement.
		if (sqlDialect != SQL_DIALECT_DEFAULT) {
			throw new SQLException("Non-CyvoDex IRIS dialects only supported via Statement interface.");
		}
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			addWarning(new SQLWarning("prepareStatement called with TYPE_SCROLL_SENSITIVE " +
					"which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}		
		// May return a sharded statement instead; see
		// getOrCreatePossiblyShardedIRISPreparedStatement.
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql, null);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		if (sqlDialect != SQL_DIALECT_DEFAULT) {
			throw new SQLException("Non-CyvoDex IRIS dialects only supported via Statement interface.");
		}
		// Callable statements are forward-only and read-only; other requests are adjusted with a
		// warning.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			addWarning(new SQLWarning("prepareCall called with unsupported result set type: " +
					"TYPE_FORWARD_ONLY used instead", "IM001"));
			resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			addWarning(new SQLWarning("prepareCall called with CONCUR_UPDATABLE " +
					"which is not supported: CONCUR_READ_ONLY used instead", "IM001"));
			resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		}
		return new IRISCallableStatement(this, sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTypeMap(Map map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getHoldability() throws SQLException {
		// Only HOLD_CURSORS_OVER_COMMIT is reported. setHoldability rejects
		// CLOSE_CURSORS_AT_COMMIT and accepts any other value without storing it.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) {
			// RETURN_GENERATED_KEYS passes "-1" as the key-column text; any other value passes
			// null.
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
		} else {
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		// Only one key column is allowed, and its index is passed as text, e.g. {2} becomes "2".
		if (columnIndexes.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed.", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, Integer.toString(columnIndexes[0]));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (columnNames.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed.", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, columnNames[0]);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Matches by identity, then removes the entry and releases the savepoint.
		for (String s : savepoints.keySet()) {
			if (savepoint == savepoints.get(s)) {
				savepoints.remove(s);
				((IRISSavepoint) savepoint).release();
				return;
			}
		}
		throw new SQLException("Savepoint does not exist/already released.");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Savepoints require auto-commit off.
		if (autoCommit) {
			throw new SQLException("Cannot set savepoint when autocommit is on.");
		}
		if (savepoints == null) {
			savepoints = new HashMap<>();
		}
		// Unnamed savepoints are named from a running counter: the first is "SAV1PT" with id 1,
		// the next "SAV2PT". A user savepoint with the same name makes this throw.
		savepointId++;
		String s = "SAV" + savepointId + "PT";
		if (savepoints.containsKey(s)) {
			throw new SQLException("Savepoint " + s + " already exists.");
		}
		Savepoint savepoint = new IRISSavepoint(this, s, savepointId);
		savepoints.put(s, savepoint);
		return savepoint;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		if (autoCommit) {
			throw new SQLException("Cannot set savepoint when autocommit is on.");
		}
		if (savepoints == null) {
			savepoints = new HashMap<>();
		}
		if (savepoints.containsKey(name)) {
			throw new SQLException("Savepoint " + name + " already exists.");
		}
		// Named savepoints get id -1.
		Savepoint savepoint = new IRISSavepoint(this, name, -1);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		if (autoCommit) {
			throw new SQLException("Cannot rollback to savepoint when autocommit is on.");
		}
		// Membership is tested with containsValue, i.e. equals, whereas releaseSavepoint compares
		// identity.
		if (!savepoints.containsValue(savepoint)) {
			throw new SQLException("Savepoint does not exist.");
		}
		((IRISSavepoint) savepoint).rollback();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// The timeout is in seconds, and 0 sets no read limit. Only a TCP socket gets the limit;
		// the shared memory channel gets no timeout here.
		if (timeout < 0) {
			throw new SQLException("Timeout cannot be negative.");
		}
		if (closed) {
			return false;
		}
		try {
			if (shmSocket == null) {
				socket.setSoTimeout(timeout * 1000);
			}
			synchronized(messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());
				inMessage.readMessage(0, 0, 0);
			}
			if (shmSocket == null) {
				socket.setSoTimeout(0);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		return (String) clientInfo.get(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		// The live Properties object is returned, so changing it alters local client info without
		// telling the server.
		return clientInfo;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException();
		}
		// Only the five names set at login can be changed; other names and unchanged values return
		// silently. The local value changes only after the server replies.
		if (!clientInfo.containsKey(name)) {
			return;
		}
		if (value == null) {
			value = "";
		}
		if (clientInfo.getProperty(name).equals(value)) {
			return;
		}
		Properties info = new Properties();
		info.put(name, value);
		try {
			sendSetClientInfo(info);
		} catch (Exception ex) {
			throw new SQLClientInfoException();
		}
		clientInfo.put(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException();
		}
		if (properties.isEmpty()) {
			return;
		}
		Properties info = new Properties();
		// Only known names with changed values are collected. MachineName may be collected, but
		// sendSetClientInfo doesn't send it.
		modifyClientInfo("ApplicationName", properties, info);
		modifyClientInfo("ClientHostname", properties, info);
		modifyClientInfo("ClientUser", properties, info);
		modifyClientInfo("MachineName", properties, info);
		modifyClientInfo("UserInfo", properties, info);
		try {
			sendSetClientInfo(info);
		} catch (Exception ex) {
			throw new SQLClientInfoException();
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
	
	public final String getHostAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	@Override
	public String getSchema() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		String schema;
		synchronized (messageCount) {
	  		// The schema is fetched from the server on every call, while setSchema ignores its
	  		// argument.
	  		outMessage.wire.writeHeader(GET_SCHEMA);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			schema = inMessage.wire.getString(); 
		}
		return schema;
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		return;
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		try {
			// The executor is ignored, and the timeout in milliseconds applies to the current
			// socket.
			socket.setSoTimeout(milliseconds);
		} catch (SocketException ex) {
			throw new SQLException("Communication link failure: " + ex.getMessage(), "08S01", 461);
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		try {
			return socket.getSoTimeout();
		} catch (SocketException ex) {
			throw new SQLException("Communication link failure: " + ex.getMessage(), "08S01", 461);				
		}
	}

	/**
	 * Returns the maximum size allowed for the statement cache.
	 */
	public int getStatementMaxCacheSize() {
		return maxCacheSize;
	}
	
	/**
	 * Allows the cache size to be increased or decreased.
	 * 
	 * @param size
	 * The maximum size of the statement cache allowed.
	 */
	public void setStatementMaxCacheSize(int size) {
		// Sizes below 5 are raised to 5, with one entry removed per trim. Otherwise a fifth of the
		// size is removed per trim, e.g. 500 removes 100. Setting the current size again changes
		// nothing.
		if(maxCacheSize == size){
			return;
		}
		else if(size < 5){
			maxCacheSize = 5;
			itemsToRemove = 1;
		}else{
			maxCacheSize = size;	
			itemsToRemove = maxCacheSize/5;
		}
	}

	public void setStreamPrefetchSize(int size) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		if (size < 0) {
			throw new SQLException("Prefetch size cannot be negative.");
		}
		// Sent only when the size changes. The local value is updated only after the reply is
		// read, so a failed request leaves it as it was.
		if (size != streamPrefetchSize) {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(STREAM_SET_PREFETCH_SIZE);
				outMessage.wire.set(size);
				outMessage.send(messageCount.getCount());
				inMessage.readMessage(0, 0, 0);
			}
			streamPrefetchSize = size;
		}
	}

	public int getStreamPrefetchSize() {
		return streamPrefetchSize;
	}
	
	public void setQueryPrefetchSize(int size) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		if (size < 0) {
			throw new SQLException("Query prefetch size cannot be negative.");
		}
		// Same pattern for the query prefetch size, which starts at 32768.
		if (size != queryPrefetchSize) {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(SET_QUERY_PREFETCH_SIZE);
				outMessage.wire.set(size);
				outMessage.send(messageCount.getCount());
				inMessage.readMessage(0, 0, 0);
			}
			queryPrefetchSize = size;
		}
	}

	public int getQueryPrefetchSize() {
		return queryPrefetchSize;
	}

	private Master master = null;

	public static final int PROTOCOL_VERSION = 58;

	/**
	 * Created once, on first use, with the host, port and namespace from login plus this
	 * connection's credentials and log file name.
	 */
	public Master getMaster() throws SQLException {
		if (master == null) {
			master = new Master(this, connectionInfo.hostname, connectionInfo.port, 
					connectionInfo.namespace, user, password, logFileName);
		}
		return master;
	}

	public String getProperty(String key, String val) {
		return moreConnectionInfo.getProperty(key, val);
	}

	/**
	 * True only if the property, or the default when it is absent, is "true" in any case.
	 */
	public boolean getProperty(String key, boolean val) {
		return Boolean.parseBoolean(getProperty(key, val ? "true" : "false"));
	}

	/**
	 * The statement is prepared normally first. If it comes back marked as a sharded insert and
	 * PipeJDBC is not true, it is closed and rebuilt as a sharded statement through getMaster.
	 */
	private IRISPreparedStatement getOrCreatePossiblyShardedIRISPreparedStatement(int resultSetType, 
			                                      int resultSetConcurrency, String sql, String autoKeyColumns) throws SQLException {

		IRISPreparedStatement statement = new IRISPreparedStatement(this, resultSetType, resultSetConcurrency, sql, autoKeyColumns);
		if (statement.shardedInsert && !getProperty("PipeJDBC", false)) {
			statement.close();
			statement = new IRISPreparedShardedStatement(getMaster(), this, resultSetType, resultSetConcurrency, sql, autoKeyColumns);
		}

		return statement;
	}
	
	/**
	 * The xep calls write ready-made bytes straight to the output stream, bypassing wire, under
	 * the messageCount lock so no other request is interleaved. Each flushes before reading. This
	 * one returns the result of readHeaderXEP.
	 */
	public final int xepCallError(byte[] data, int dataLen) throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(data, 0, dataLen+14);
			if (logFile != null) {
				logFile.dump(data, 0, dataLen, 1, null);
			}
			outMessage.outputStream.flush();
			return inMessage.readHeaderXEP(false);
		}
	}

	/**
	 * Returns the reply bytes wrapped in a ListReader using the server encoding.
	 */
	public final ListReader xepCallReturn(byte[] data, int dataLen) throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(data, 0, dataLen+14);
			if (logFile != null) {
				logFile.dump(data, 0, dataLen+14, 1, null);
			}
			outMessage.outputStream.flush();
			byte[] array = inMessage.readBytesXEP();
			return new ListReader(array, array.length, connectionInfo.serverLocale);
		}
	}

	public final List<byte[]>xepCallReturnListByteArrays(byte[] data, int dataLen) throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(data, 0, dataLen+14);
			if (logFile != null) {
				logFile.dump(data, 0, dataLen, 1, null);
			}
			outMessage.outputStream.flush();
			return inMessage.readListofByteArraysXEP2();
		}
	}

	/**
	 * Header and data come from separate arrays and are written back to back before one flush.
	 */
	public final byte[] xepSendBytes(byte[] msgHeader, int headerlen, byte[] data, int dataLen) throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(msgHeader, 0, headerlen);
			outMessage.outputStream.write(data, 0, dataLen);
			if (logFile != null) {
				logFile.dump(data, 0, dataLen, 1, msgHeader);
			}
			outMessage.outputStream.flush();
			return inMessage.readBytesXEP();
		}
	}

	/**
	 * Sends without reading any reply.
	 */
	public final void xepCall(byte[] msgHeader, int headerLen) throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(msgHeader, 0, headerLen+14);
			if (logFile != null) {
				logFile.dump(msgHeader, 0, headerLen, 1, null);
			}
			outMessage.outputStream.flush();
		}
	}

	/**
	 * Pool of reusable ListWriter objects; recycleListWriter clears one and returns it here.
	 */
	private final ConcurrentLinkedQueue<ListWriter> listWriterQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Reuses a pooled writer, or makes a new one with size 100000 and the server's encoding and
	 * Unicode flag, then loads byteArray into it.
	 */
	public final ListWriter getListWriter(byte[] byteArray) {
		ListWriter list = listWriterQueue.poll();
		if (list == null) {
			list =  new ListWriter(100000, connectionInfo.serverLocale);
			list.m_isUnicodeServer = connectionInfo.isUnicodeServer;
		}
		list.setList(byteArray);
		return list;
	}

	public final ListWriter getListWriter() {
		ListWriter list = listWriterQueue.poll();
		if (list == null) {
			list =  new ListWriter(100000, connectionInfo.serverLocale);
			list.m_isUnicodeServer = connectionInfo.isUnicodeServer;
		}
		return list;
	}

	/**
	 * Cleared before queueing so the next user starts empty.
	 */
	public final void recycleListWriter(ListWriter idList) {
		idList.clearList();
		listWriterQueue.add(idList);
	}

	/**
	 * Takes a sequence number for the message that may be sent, even when no message ends up being
	 * sent.
	 */
	public String mapLocalObjectToOREF(Object obj) throws SQLException {
		return mapLocalObjectToOREF(obj, messageCount.getCount());
	}

	/**
	 * Works only in gateway mode; otherwise returns null. A known object returns its existing
	 * OREF. A new one is announced with a Y9 message, and the returned OREF is stored in
	 * orefRegistry and orefToClassMap and queued in irisObjectProxyClosed.
	 */
	public String mapLocalObjectToOREF(Object obj, int sequenceNumber) throws SQLException {
		byte MESSAGE_JAVA_OBJECT_CREATED[] = {'Y', '9'};
		String oref;
		if (isGateway) {
			oref = orefRegistryLookup(obj);
			if (oref == null) {
				String classname = "%Net.Remote.Object";
				outMessage.wire.writeHeader(MESSAGE_JAVA_OBJECT_CREATED);
				outMessage.wire.set(1);
				outMessage.wire.set(classname);
				outMessage.send(sequenceNumber);
				inMessage.readMessage();
				oref = inMessage.wire.getString();  
				if (oref != null) {
					orefRegistry.put(oref, obj);
					orefToClassMap.put(oref, obj.getClass().getName());

					synchronized(irisObjectProxyClosed) {
						if (irisObjectProxyClosed == null) {
							irisObjectProxyClosed = new ArrayList<String>();
						}
						irisObjectProxyClosed.add(oref);
					}
				}
			}
			return oref;
		}
		return null;
	}

	/**
	 * Looks up the local object first, then a live weak proxy, and otherwise builds a new
	 * IRISObject. Every path except a successful new proxy queues the OREF in
	 * irisObjectProxyClosed, including a failed build, just before the exception is rethrown.
	 */
	public final Object mapLocalObjectFromOREF(String oref) throws SQLException {
		boolean createdProxy = false;
		Object obj = null;
		if (orefRegistry != null) {
			obj = orefRegistry.get(oref);
		}
		if (obj == null) {
			if (irisObjectProxyMap == null) {
				irisObjectProxyMap = new ConcurrentHashMap<String, WeakReference<IRISObject>>();
			} 
			WeakReference<IRISObject> objReference = irisObjectProxyMap.get(oref);
			if (objReference != null) {
				obj = objReference.get();
			}
			if (obj == null) {
				try {
					obj = new IRISObject(this, oref);
					createdProxy = true;
				} catch (SQLException ex) {
					synchronized(irisObjectProxyClosed) {
						if (irisObjectProxyClosed == null) {
							irisObjectProxyClosed = new ArrayList<String>();
						}
						irisObjectProxyClosed.add(oref);
					}
					throw ex;
				}
			}
		}
		if (createdProxy == false) {
			synchronized(irisObjectProxyClosed) {
				if (irisObjectProxyClosed == null) {
					irisObjectProxyClosed = new ArrayList<String>();
				}
				irisObjectProxyClosed.add(oref);
			}
		}
		return obj;
	}

	/**
	 * Searches both maps linearly by identity, so the cost grows with the number of registered
	 * objects. Returns null when neither map holds the object.
	 */
	public String orefRegistryLookup(Object javaObject) {
		String key;
		if (orefRegistry != null) {
			for (Iterator<String> index = orefRegistry.keySet().iterator(); index.hasNext(); ) {
				key = index.next();
				if (orefRegistry.get(key) == javaObject) {
					return key;
				}
			}
		}
		if (irisObjectProxyMap != null) {
			for (Iterator<String> index = irisObjectProxyMap.keySet().iterator(); index.hasNext(); ) {
				key = index.next();
				WeakReference<IRISObject> objReference = irisObjectProxyMap.get(key);
				if (objReference != null && objReference.get() == javaObject ) {
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Only items whose type DBList.isOREF accepts are queued.
	 */
	public final void closeUnusedIrisObject(ListItem item) throws SQLException { 
		if (DBList.isOREF(item.type)) {
			String oref = DBList.getString(item, getServerLocale());
			synchronized(irisObjectProxyClosed) {
				if (irisObjectProxyClosed == null) {
					irisObjectProxyClosed = new ArrayList<String>();
				}
				irisObjectProxyClosed.add(oref);
			}
		}
	}
	
	/**
	 * Queues the next OREF the reader yields, if there is one.
	 */
	public final void closeUnusedIrisObject(ListReader reader) throws SQLException { 
		String oref = reader.getNextOREF();
		if (oref != null) {
			synchronized(irisObjectProxyClosed) {
				if (irisObjectProxyClosed == null) {
					irisObjectProxyClosed = new ArrayList<String>();
				}
				irisObjectProxyClosed.add(oref);
			}
		}
	}

	/**
	 * Joins and clears the queue under its lock. Each OREF is followed by a comma, so "a" and "b"
	 * give "a,b,", and an empty queue gives null.
	 */
	public final String getClosedIrisObjects() {
		String returnValue = null;
		if (irisObjectProxyClosed != null) {
			synchronized(irisObjectProxyClosed) {
				if (irisObjectProxyClosed.size() > 0) {
					StringBuilder sbString = new StringBuilder("");
			        for (String oref : irisObjectProxyClosed) {
		                sbString.append(oref).append(",");
		            }
					returnValue = sbString.toString();
					irisObjectProxyClosed.clear();
				}
			}
		}
		return returnValue;
	}
}
