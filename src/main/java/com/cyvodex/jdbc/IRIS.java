/*
 * Gives Java code typed access to an IRIS server over an existing connection: reading, writing,
 * killing and walking nodes of globals, locking, running transactions, and calling class methods,
 * routines, procedures and methods and properties of server objects. Requests follow one pattern:
 * writeHeaderSYSIO puts an opcode into outMessageBuffer and setReference appends a name, an
 * optional second name, an argument count and the arguments. Then, while the caller holds the
 * connection's messageCount monitor, sendRequest sends the request under a message id, and the
 * reply header for that id is read, followed by any body items. Public calls rethrow checked IO
 * and SQL failures wrapped in RuntimeException. Calls that run server code end with
 * releaseClosedIrisObjects, which frees server objects whose proxies were closed once enough of
 * them have built up.
 */
package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a binding of SYSIO into JDBC, i.e. an interface to set and get
 * values of variables on IRIS side, and also to call routines on IRIS side from Java code.
 */
public class IRIS
{
	/**
	 * Supplies the message counter, input and output messages, log file, server locale and object
	 * registries that each request uses.
	 */
	private IRISConnection connection;
	/**
	 * Request assembly buffer reused for every call: writeHeaderSYSIO starts a request, the
	 * following set calls append its items, and sendRequest dumps the result to the connection's
	 * output stream.
	 */
	private BufferWrite outMessageBuffer;

	//Modes of operation. These list-items are sent as opcode with each request
	private static final long
		   SYSIO_STOP        = 0,
		   GET_NODE           = 1,
		   SET_NODE           = 2,
		   KILL_NODE         = 3,
		   GET_ARRAY        = 4,
		   ORDER              = 5,
		   INCREMENT         = 6,
		   SEQUENCE          = 7,
		   VALUE_FUNCTION    = 8,
		   DATA               = 9,
		   GET_SUBNODES       = 10,
		   VALUE_CLASSMETHOD   = 11,
		   VOID_CLASSMETHOD   = 12,
		   VOID_ROUTINE        = 13,
		   LOCK               = 14,
		   UNLOCK             = 15,
		   UNLOCK_ALL         = 16,
		   TSTART             = 17,
		   TCOMMIT            = 18,
		   TROLLBACK          = 19,
		   TROLLBACK_ONE      = 20,
		   GET_TLEVEL         = 21,
		   GET_GLOBAL         = 22,
		   SQL_START          = 23,
		   SQL_COMMIT         = 24,
		   SQL_ROLLBACK       = 25,
		   VOID_PROCEDURE     = 26,
		   VALUE_METHOD    	  = 27,
		   VOID_METHOD		  = 28,
		   GET_PROPERTY   	  = 29,
		   SET_PROPERTY   	  = 30;

	/**
	 * Bit mask sent as an item after the reference of ORDER and DATA requests. For example,
	 * getNextNode walking backwards sends 0x02 | 0x01 | 0x04 = 0x07, and isDefined sends 0x00.
	 */
	private static final int
		   FLAG_EMPTY       = 0x00, // No value
		   FLAG_VALUE       = 0x01, // Root node has value
		   FLAG_SUBSCRIPT   = 0x02, // Root node has subscript
		   FLAG_REVERSE     = 0x04; // Walking backwards

	/**
	 * genericGet and getNodes pass this code to readHeaderSYSIO as an allowed error. A nonzero
	 * result from that call then means the node is undefined.
	 */
	private static final int ERROR_UNDEFINED = 1009;

	/**
	 * Private, so instances come only from createIRIS, which validates the connection first.
	 */
	private IRIS(IRISConnection conn){
		connection = conn;
		outMessageBuffer = new BufferWrite(null);
	}

	static public IRIS createIRIS(IRISConnection conn) throws SQLException{
		// Connections that negotiated a protocol below 57 are refused with SQLState 08S01 and
		// vendor code 461.
		if (conn.protocolVersion < 57)
			throw new SQLException("Protocol mismatch; only protocols >= 57 supported", "08S01", 461);
		
		// Only Unicode servers are accepted, so the server locale used for string decoding applies
		// to Unicode data.
		if (!conn.isServerUnicode())
			throw new SQLException("8-bit servers are not supported");

		return new IRIS(conn);
	}

	/**
	 * Closes this instance. Nothing is sent to the server.
	 * @throws Exception - just to be compatible with Autocloseable IRIS object
	 */
	public final void close() throws Exception {
	}

	/// Serializes and sends a message. Returns the message ID.
	/// An IOException while writing is reported as an SQLException.
	private int sendRequest() throws IOException, SQLException{
		// The count taken from the connection's counter is both the message header and the
		// returned id. The caller passes it to readHeaderSYSIO to read the matching reply. Callers
		// hold the messageCount monitor across this call and the reply read, so another caller
		// synchronizing on the same object cannot send in between.
		int messageCount = connection.messageCount.getCount();
		try {
			outMessageBuffer.dumpData(connection.outMessage.outputStream, /*header*/messageCount, connection.outMessage.logFile);
		} catch (IOException e) {
			// The wrapping SQLException carries SQLState 08S01 and vendor code 461, the same pair
			// that createIRIS uses for a protocol mismatch.
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
		}
		return messageCount;
	}

	/**
	 * A fixed client version string; no server call is made.
	 */
	public static final String getAPIVersion(){
		return "1.0.0";
	}

	/**
	 * Makes a server call to get the server version and returns it.
	 * @return The version string of the IRIS server being connected to.
	 */
	public final String getServerVersion(){
		// Runs the GetVersion class method of %SYSTEM.Version on the server and decodes the reply
		// as a string.
		return classMethodString("%SYSTEM.Version", "GetVersion");
	}

	/**
	 * Shared by the typed getters. It sends a GET_NODE request for the global and its subscripts
	 * and returns the single reply item. If the server reports the node undefined, it returns an
	 * empty item with isNull set instead.
	 */
	private ListItem genericGet(String globalName, Object... subscripts) throws IOException, SQLException{
		// The header and reference are written before the lock is taken. Only sending and reading
		// the reply happen inside the synchronized block.
		outMessageBuffer.writeHeaderSYSIO(GET_NODE);

		setGlobalReference(globalName, subscripts);

		synchronized (connection.messageCount) {

			if (connection.logFile != null)
				connection.logFile.logApi(" <<Sending genericGet (opcode GET_NODE) request : " + globalName + ">>");

			int msgid = sendRequest();

			// ERROR_UNDEFINED is the only entry in the allowed list. On success the returned code
			// is zero, and any nonzero code here is treated as an undefined node.
			List<Integer> allowUndefinedError = new ArrayList<Integer>();
			allowUndefinedError.add(ERROR_UNDEFINED);

			int errCode = connection.inMessage.readHeaderSYSIO(msgid, allowUndefinedError);

			if (errCode == 0)
				return connection.inMessage.readBodySingleNodeSYSIO();

			// Undefined node: return a null ListItem
			ListItem nullItem = new ListItem(new byte[0]);
			// Getters such as getInteger test this flag and return null. getBytes and getString
			// pass the item to DBList without testing it.
			nullItem.isNull = true;
			return nullItem;
		}
	}

	public final Boolean getBoolean(String globalName, Object... subscripts)
	{
		try {
			ListItem it = genericGet(globalName, subscripts);
			// The return type is Boolean rather than boolean, so an undefined node comes back as
			// null.
			return it.isNull ? null : DBList.getBoolean(it);

		} catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final byte[] getBytes(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			// There is no isNull test here. The empty item for an undefined node goes straight to
			// DBList.getByteArray.
			return DBList.getByteArray(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Integer getInteger(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			return it.isNull ? null : DBList.getInt(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Short getShort(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			return it.isNull ? null : DBList.getShort(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Long getLong(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			return it.isNull ? null : DBList.getLong(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Object getObject(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			// decodeObject chooses the Java type from the reply item's type code.
			return decodeObject(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public IRISList getIRISList(String globalName, Object... subscripts)
	{
		// Starts as an empty list, so a defined node whose bytes decode to null still yields a
		// non-null result.
		IRISList list = new IRISList();

		try{
			ListItem it = genericGet(globalName, subscripts);
			// A reply item whose listBufferEnd is zero is reported as null rather than as an empty
			// list.
			if (0 == it.listBufferEnd)     // No data found
				return null;
			if (null != it)
			{
				// The node's bytes are taken as an encoded list and wrapped with their full
				// length.
				byte[] bytes = DBList.getByteArray(it);
				if (null != bytes)
					list = new IRISList(bytes, bytes.length);
			}
			return list;

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Decodes string and numeric values; any other type yields null
	final Object decodeObject(ListItem it) throws SQLException{
		if (it.isNull)
			return null;

		// Type codes 1 and 2 decode as String in the server locale, 4 and 5 as Long, 6 and 7 as
		// Float, and 8 as Double. Code 3, for instance, matches no case and reaches the final
		// return.
		switch(it.type){
			case 1:
			case 2:
				return DBList.getString(it, connection.getServerLocale());
			case 4:
			case 5:
				return DBList.getLong(it);
			case 6:
			case 7:
				return DBList.getFloat(it);
			case 8:
				return DBList.getDouble(it);
		}
		return null;
	}

	public final String getString(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			// Decoded with the server locale. getTimestamp, getTime, getDate and getReader treat a
			// null result from here as a missing node.
			return DBList.getString(it, connection.getServerLocale());

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Float getFloat(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			return it.isNull ? null : DBList.getFloat(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Double getDouble(String globalName, Object... subscripts){
		try{
			ListItem it = genericGet(globalName, subscripts);
			return it.isNull ? null : DBList.getDouble(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Timestamp getTimestamp(String globalName, Object... subscripts){
		String str = getString(globalName, subscripts);
		// Timestamp.valueOf expects the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]. That is
		// the text set(Timestamp, ...) stores through toString, so values round-trip.
		return str == null ? null : Timestamp.valueOf(str);
	}

	public final Time getTime(String globalName, Object... subscripts){
		String str = getString(globalName, subscripts);
		// Time.valueOf expects hh:mm:ss, the form Time.toString produces in set(Time, ...).
		return str == null ? null : Time.valueOf(str);
	}

	public final Date getDate(String globalName, Object... subscripts){
		String str = getString(globalName, subscripts);
		// Date.valueOf expects yyyy-[m]m-[d]d, the form Date.toString produces in set(Date, ...).
		return str == null ? null : Date.valueOf(str);
	}

	public final InputStream getInputStream(String globalName, Object... subscripts){
		byte[] byteArray = getBytes(globalName, subscripts);

		if (byteArray == null)
			return null;

		// The stream reads from the bytes already fetched, so reading it causes no further server
		// traffic.
		return new ByteArrayInputStream(byteArray);
	}

	public final Reader getReader(String globalName, Object... subscripts){
		String strVal = getString(globalName, subscripts);

		if (strVal == null)
			return null;

		// The whole string has already been fetched; the reader just walks its characters.
		return new CharArrayReader(strVal.toCharArray());
	}

	/**
	 * Finishes each typed set. The caller has already written SET_NODE, the reference and the
	 * value, so only sending and reading the reply header remain; no body is read.
	 */
	private void genericSet() throws IOException, SQLException{
		synchronized (connection.messageCount) {

			if (connection.logFile != null)
				connection.logFile.logApi(" <<Sending genericSet (opcode SET_NODE) request>>");

			int msgid = sendRequest();
			connection.inMessage.readHeaderSYSIO(msgid);
		}
	}

	public final void set(Integer value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			// The value is appended as one more item after the subscripts.
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Boolean value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Short value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Long value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Double value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Float value, String globalName, Object... subscripts){
		// A null Float is stored through the Double overload, so null handling matches
		// set(Double).
		if (value == null)
			set((Double) null, globalName, subscripts);
		else
			set(Double.valueOf(value.floatValue()), globalName, subscripts);
	}

	public final void set(Date value, String globalName, Object... subscripts){
		// Dates are stored as text in yyyy-mm-dd form; a null is sent through the String overload.
		if (value == null)
			set((String) null, globalName, subscripts);
		else
			set(value.toString(), globalName, subscripts);
	}

	public final void set(Time value, String globalName, Object... subscripts){
		// Times are stored as hh:mm:ss text, which getTime parses back.
		if (value == null)
			set((String) null, globalName, subscripts);
		else
			set(value.toString(), globalName, subscripts);
	}

	public final void set(Timestamp value, String globalName, Object... subscripts){
		// Timestamps are stored as their toString text, which getTimestamp parses back.
		if (value == null)
			set((String) null, globalName, subscripts);
		else
			set(value.toString(), globalName, subscripts);
	}

	public final void set(String value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(byte[] value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			// An empty array is sent the same way as null, so set(new byte[0], ...) and
			// set((byte[]) null, ...) store the same thing.
			if (null == value || 0 == value.length)
				outMessageBuffer.set((byte[])null);
			else
				outMessageBuffer.set(value);
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(InputStream value, String globalName, Object... subscripts){
		try {
			// The whole stream is read into memory before anything is sent. The stream is not
			// closed here.
			byte[] byteArr = convertInputStreamToByteArray(value);
			set(byteArr, globalName, subscripts);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Reads in 65536-byte chunks until read returns zero or less. For example, a 100000-byte
	 * stream might arrive as 65536 and then 34464 bytes before read returns -1. A null stream
	 * gives null, which set(byte[]) treats like an empty array.
	 */
	static byte[] convertInputStreamToByteArray(InputStream stream) throws IOException{
		if (stream == null)
			return null;

		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		while (true) {
			byte[] byteArray = new byte[65536];
			final int lengthRead = stream.read(byteArray);
			if (lengthRead <= 0)
				break;
			byteArrayStream.write(byteArray, 0, lengthRead);
		}

		return byteArrayStream.toByteArray();
	}

	public final void set(Reader value, String globalName, Object... subscripts){
		try {
			// The whole reader is drained into memory before sending and is not closed here.
			String string = convertReaderToString(value);
			set(string, globalName, subscripts);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same loop as convertInputStreamToByteArray, but with 65536-char chunks. A null reader gives
	 * null.
	 */
	static String convertReaderToString(Reader reader) throws IOException{
		if (reader == null)
			return null;

		CharArrayWriter charArrayStream = new CharArrayWriter();
		while (true) {
			char[] charArray = new char[65536];
			final int lengthRead = reader.read(charArray);
			if (lengthRead <= 0)
				break;
			charArrayStream.write(charArray, 0, lengthRead);
		}

		return charArrayStream.toString();
	}

	public final <T extends Serializable> void set(T value, String globalName, Object... subscripts){
		try {
			// The object is stored as Java serialization bytes. Reading it back therefore needs
			// getBytes plus an ObjectInputStream.
			byte[] byteArr = convertSerializableToByteArray(value);
			set(byteArr, globalName, subscripts);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	//Writing Object to a byte stream does not guarantees same result when the same object is written a second time.
	static byte[] convertSerializableToByteArray(Serializable serializable) throws IOException{
		if (serializable == null)
			return null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos);
		out.writeObject(serializable);
		// ObjectOutputStream buffers block data internally. Without this flush, toByteArray could
		// miss the tail of the serialized form.
		out.flush();
		byte[] byteArr = bos.toByteArray();
		bos.close();
		return byteArr;
	}

	public final void set(IRISList value, String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(SET_NODE);
			setGlobalReference(globalName, subscripts);
			// The list's buffer is sent together with its size, so only the first size() bytes
			// count as content.
			outMessageBuffer.set(value.getBuffer(), value.size());
			genericSet();

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void set(Object value, String globalName, Object... subscripts){
		// Dispatches on the runtime type. Date, Time, Timestamp, String and the boxed numbers all
		// implement Serializable, so they are tested before the Serializable branch; otherwise
		// they would be stored as serialized bytes instead of as values or text. A null value goes
		// through the String overload, and a class matching no branch throws RuntimeException
		// naming the class.
		if (value == null)
			set((String) null, globalName, subscripts);
		else if (value instanceof Integer)
			set((Integer) value, globalName, subscripts);
		else if (value instanceof Short)
			set((Short) value, globalName, subscripts);
		else if (value instanceof Boolean)
			set((Boolean) value, globalName, subscripts);
		else if (value instanceof Long)
			set((Long) value, globalName, subscripts);
		else if (value instanceof Float)
			set((Float) value, globalName, subscripts);
		else if (value instanceof Double)
			set((Double) value, globalName, subscripts);
		else if (value instanceof String)
			set((String) value, globalName, subscripts);
		else if (value instanceof byte[])
			set((byte[]) value, globalName, subscripts);
		else if (value instanceof Date)
			set((Date) value, globalName, subscripts);
		else if (value instanceof Time)
			set((Time) value, globalName, subscripts);
		else if (value instanceof Timestamp)
			set((Timestamp) value, globalName, subscripts);
		else if (value instanceof Serializable)
			set((Serializable) value, globalName, subscripts);
		else if (value instanceof Reader)
			set((Reader) value, globalName, subscripts);
		else if (value instanceof InputStream)
			set((InputStream) value, globalName, subscripts);
		else if (value instanceof IRISList)
			set((IRISList) value, globalName, subscripts);
		else
			throw new RuntimeException("Invalid type: " + value.getClass().getName());
	}

	public final void kill(String globalName, Object... subscripts){
		try{
			// KILL_NODE carries only the reference, and only the reply header is read.
			outMessageBuffer.writeHeaderSYSIO(KILL_NODE);
			setGlobalReference(globalName, subscripts);

			synchronized (connection.messageCount) {

				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending kill (opcode KILL_NODE) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Increments numeric value atomically and returns incremented value.
	 * The increment is done on the server side.
	 */
	public final long increment(Integer value, String globalName, Object... subscripts){
		try{
			// The delta is sent after the reference. The server returns the new value as one item,
			// read as a long.
			outMessageBuffer.writeHeaderSYSIO(INCREMENT);
			setGlobalReference(globalName, subscripts);
			outMessageBuffer.set(value);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending increment (opcode INCREMENT) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
				ListItem it = connection.inMessage.readBodySingleNodeSYSIO();
				return DBList.getLong(it);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final int isDefined(String globalName, Object... subscripts){
		try{
			outMessageBuffer.writeHeaderSYSIO(DATA);
			setGlobalReference(globalName, subscripts);
			// The DATA request ends with FLAG_EMPTY (0). The single integer item in the reply is
			// returned as is.
			outMessageBuffer.set(FLAG_EMPTY);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending isDefined (opcode DATA) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
				ListItem it = connection.inMessage.readBodySingleNodeSYSIO();
				return DBList.getInt(it);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final List<ListReader> getNodes(String globalName, Object... subscripts){
		try{
			List<ListReader> listReaders = new ArrayList<ListReader>();

			// Returns null when the server reports the reference undefined. Otherwise it returns
			// the ListReaders that readBodyManyNodesSYSIO adds to the list.
			outMessageBuffer.writeHeaderSYSIO(GET_SUBNODES);
			setGlobalReference(globalName, subscripts);
			// The constant 1 is sent as an extra item after the reference.
			outMessageBuffer.set(1);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending getRows (opcode GET_SUBNODES) request : " + globalName + ">>");

				int msgid = sendRequest();

				List<Integer> allowUndefinedError = new ArrayList<Integer>();
				allowUndefinedError.add(ERROR_UNDEFINED);
				int errCode = connection.inMessage.readHeaderSYSIO(msgid, allowUndefinedError);
				// A nonzero code here can only be the allowed undefined error, so the reply has no
				// body to read.
				if (errCode != 0)
					return null;

				connection.inMessage.readBodyManyNodesSYSIO(listReaders);
			}

			return listReaders;

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	//Returns subscript and value
	final ListItem[] getNextNode(Boolean walkBackwards, String globalName, Object... subscripts) {
		try{
			outMessageBuffer.writeHeaderSYSIO(ORDER);
			setGlobalReference(globalName, subscripts);
			// Requests both the next subscript and its value: 0x03 walking forwards, 0x07 walking
			// backwards.
			outMessageBuffer.set(FLAG_SUBSCRIPT | FLAG_VALUE | (walkBackwards ? FLAG_REVERSE : 0));

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending getNextNode (opcode ORDER) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);

				// The reply body holds two items, the subscript and then the value. Reading them
				// in this order keeps the returned array in the same order.
				ListItem subscript = connection.inMessage.readBodySingleNodeSYSIO();
				ListItem value = connection.inMessage.readBodySingleNodeSYSIO();

				return new ListItem[] { subscript, value };
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	// Iterator support

	/**
	 * Returns a new IRISIterator instance for the reference pointed by globalName and subscripts.
	 */
	public final IRISIterator getIRISIterator(String globalName, Object... subscripts) {
		// The iterator receives this instance together with the starting reference.
		return new IRISIterator(this, globalName, subscripts);
	}

	/**
	 * Returns a new IRISIterator instance for the reference pointed by globalName and subscripts.
	 * prefetchSizeHint is the suggested page size for reading data.
	 */
	public final IRISIterator getIRISIterator(int prefetchSizeHint, String globalName, Object... subscripts) {
		// The prefetch hint is passed to the iterator unchanged.
		return new IRISIterator(this, prefetchSizeHint, globalName, subscripts);
	}

	/**
	 * Runs a value-returning class method. It sends VALUE_CLASSMETHOD with the class name, method
	 * name, argument count and arguments, and returns the single result item.
	 */
	private ListItem genericClassMethod(String className, String methodName, Object... args) throws IOException, SQLException{
		outMessageBuffer.writeHeaderSYSIO(VALUE_CLASSMETHOD);
		setClassMethodReference(className, methodName, args);

		synchronized (connection.messageCount) {
			if (connection.logFile != null)
				connection.logFile.logApi(" <<Sending genericClassMethod (opcode VALUE_CLASSMETHOD) request : " + className + "." + methodName + ">>");

			int msgid = sendRequest();

			connection.inMessage.readHeaderSYSIO(msgid);

			ListItem listitem = connection.inMessage.readBodySingleNodeSYSIO();
			
			// Called while messageCount is still held. Java monitors are reentrant, so the
			// class-method request this may issue can take the same lock again.
			releaseClosedIrisObjects();
			
			return listitem;
		}

	}

	public final Boolean classMethodBoolean(String className, String methodName, Object... args)
	{
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			// The item goes to closeUnusedIrisObject before it is decoded. classMethodObject
			// instead maps an OREF result to a local object.
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getBoolean(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final String classMethodString(String className, String methodName, Object... args){
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			connection.closeUnusedIrisObject(it);
			return DBList.getString(it, connection.getServerLocale());

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Object classMethodObject(String className, String methodName, Object... args){
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			// An IRISOREF result is replaced by the local Java object that the connection maps to
			// that OREF; other results are returned as decoded.
			Object javaObject = DBList.getObject(it, connection.connectionInfo.serverLocale, true);
			if (javaObject instanceof IRISOREF) {
				javaObject = connection.mapLocalObjectFromOREF(((IRISOREF) javaObject).oref);
			}
			return javaObject;
		}catch(IOException | SQLException ex){
			throw new RuntimeException(ex);
		}
	}

	public final IRISList classMethodIRISList(String className, String methodName, Object... args)
	{
		// A null byte result gives an empty IRISList, whereas getIRISList can return null.
		byte[] bytes = classMethodBytes(className, methodName, args);
		if (null == bytes)
			return new IRISList();
		return new IRISList(bytes, bytes.length);
	}

	public final Long classMethodLong(String className, String methodName, Object... args){
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getLong(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Double classMethodDouble(String className, String methodName, Object... args){
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getDouble(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final byte[] classMethodBytes(String className, String methodName, Object... args){
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			connection.closeUnusedIrisObject(it);
			return DBList.getByteArray(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void classMethodStatusCode(String className, String methodName, Object... args){
		// Reads the result as a status value. A single byte equal to 1 means success and the
		// method returns; any other value throws RuntimeException.
		try{
			ListItem it = genericClassMethod(className, methodName, args);
			connection.closeUnusedIrisObject(it);

			byte[] bytes = DBList.getByteArray(it);
			if (bytes.length != 1 || bytes[0] != 1) {
				// Results shorter than four bytes are reported as raw text in the server locale.
				if (bytes.length < 4) {
					throw new RuntimeException("Unexpected status code: " + new String(bytes, connection.getServerLocale()));
				} else {
					// Longer results are copied into a ListWriter so that an inner list can be
					// read from them as an integer code followed by a message.
					ListWriter w = new ListWriter();
					w.append(bytes, bytes.length - 3, 2);

					ListReader r = new ListReader(w).getInnerList();
					int code = r.getInt();
					String msg = r.getString();
					throw new RuntimeException("IRIS Error " + code + ": " + msg);
				}
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void classMethodVoid(String className, String methodName, Object... args){
		try{
			// VOID_CLASSMETHOD reads only the reply header, since the call has no result.
			outMessageBuffer.writeHeaderSYSIO(VOID_CLASSMETHOD);
			setClassMethodReference(className, methodName, args);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending voidClassMethod (opcode VOID_CLASSMETHOD) request : " + className + "." + methodName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);					
				releaseClosedIrisObjects();
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Same flow as genericClassMethod, but with VALUE_FUNCTION and a label and routine name, which
	 * the log shows as label^routine.
	 */
	private ListItem genericFunction(String labelName, String routineName, Object... args) throws IOException, SQLException{
		outMessageBuffer.writeHeaderSYSIO(VALUE_FUNCTION);
		setFunctionReference(labelName, routineName, args);

		synchronized (connection.messageCount) {
			if (connection.logFile != null)
				connection.logFile.logApi(" <<Sending genericFunction (opcode VALUE_FUNCTION) request : " + labelName + "^" + routineName + ">>");

			int msgid = sendRequest();

			connection.inMessage.readHeaderSYSIO(msgid);

			ListItem listitem  = connection.inMessage.readBodySingleNodeSYSIO();
			
			releaseClosedIrisObjects();
			
			return listitem;
		}

	}

	public final String functionString(String functionName, String routineName, Object... args){
		try{
			ListItem it = genericFunction(functionName, routineName, args);
			connection.closeUnusedIrisObject(it);
			// Decoded as a string in the server locale after the item is passed to
			// closeUnusedIrisObject.
			return DBList.getString(it, connection.getServerLocale());

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Object functionObject(String functionName, String routineName, Object... args){
		try{
			ListItem it = genericFunction(functionName, routineName, args);
			// As in classMethodObject, an IRISOREF result is mapped back to its local Java object.
			Object javaObject = DBList.getObject(it, connection.connectionInfo.serverLocale, true);
			if (javaObject instanceof IRISOREF) {
				javaObject = connection.mapLocalObjectFromOREF(((IRISOREF) javaObject).oref);
			}
			return javaObject;
		}catch(IOException | SQLException ex){
			throw new RuntimeException(ex);
		}
	}

	public final IRISList functionIRISList(String functionName, String routineName, Object... args)
	{
		// A null byte result gives an empty IRISList rather than null.
		byte[] bytes = functionBytes(functionName, routineName, args);
		if (null == bytes)
			return new IRISList();
		return new IRISList(bytes, bytes.length);
	}

	public final Long functionLong(String functionName, String routineName, Object... args){
		ListItem it = null;
		try{
			it = genericFunction(functionName, routineName, args);
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getLong(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Double functionDouble(String functionName, String routineName, Object... args){
		try{
			ListItem it = genericFunction(functionName, routineName, args);
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getDouble(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final byte[] functionBytes(String functionName, String routineName, Object... args){
		try{
			ListItem it = genericFunction(functionName, routineName, args);
			connection.closeUnusedIrisObject(it);
			return DBList.getByteArray(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Boolean functionBoolean(String functionName, String routineName, Object... args){
		try{
			ListItem it = genericFunction(functionName, routineName, args);
			connection.closeUnusedIrisObject(it);
			return it.isNull ? null : DBList.getBoolean(it);

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void procedure(String procedureName, String routineName, Object... args){
		try{
			// VOID_PROCEDURE sends the procedure and routine names with the arguments and reads no
			// result item.
			outMessageBuffer.writeHeaderSYSIO(VOID_PROCEDURE);
			setFunctionReference(procedureName, routineName, args);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending procedure (opcode VOID_PROCEDURE) request : " + procedureName + "^" + routineName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
				releaseClosedIrisObjects();
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final boolean lock(String lockMode, Integer timeout,  String globalName, Object... subscripts){
		try{
			// The request carries the reference, then the lock mode, then the timeout. An empty
			// lockMode is sent as a null item. The method returns true once the reply header has
			// been read.
			outMessageBuffer.writeHeaderSYSIO(LOCK);
			setGlobalReference(globalName, subscripts);
			if ("".equals(lockMode))
				outMessageBuffer.setNull();
			else
				outMessageBuffer.set(lockMode);

			// The timeout follows the lock mode as an Integer item.
			outMessageBuffer.set(timeout);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending lock (opcode LOCK) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);

				return true;
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void unlock(String lockMode, String globalName, Object... subscripts){
		try{
			// Same layout as lock, but without a timeout item.
			outMessageBuffer.writeHeaderSYSIO(UNLOCK);
			setGlobalReference(globalName, subscripts);
			if ("".equals(lockMode))
				outMessageBuffer.setNull();
			else
				outMessageBuffer.set(lockMode);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending unlock (opcode UNLOCK) request : " + globalName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void releaseAllLocks(){
		try{
			// UNLOCK_ALL carries no reference; the header alone makes up the request.
			outMessageBuffer.writeHeaderSYSIO(UNLOCK_ALL);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending releaseAllLocks (opcode UNLOCK_ALL) request>>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void tStart(){
		try{
			// The transaction calls send only an opcode header and read only the reply header.
			outMessageBuffer.writeHeaderSYSIO(TSTART);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending tStart (opcode TSTART) request>>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void tCommit(){
		try{
			outMessageBuffer.writeHeaderSYSIO(TCOMMIT);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending tCommit (opcode TCOMMIT) request>>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void tRollback(){
		try{
			outMessageBuffer.writeHeaderSYSIO(TROLLBACK);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending tRollback (opcode TROLLBACK) request>>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void tRollbackOne(){
		try{
			outMessageBuffer.writeHeaderSYSIO(TROLLBACK_ONE);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending tRollbackOne (opcode TROLLBACK_ONE) request>>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Integer getTLevel(){
		try{
			outMessageBuffer.writeHeaderSYSIO(GET_TLEVEL);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending getTLevel (opcode GET_TLEVEL) request>>");

				int msgid = sendRequest();

				connection.inMessage.readHeaderSYSIO(msgid);
				ListItem it = connection.inMessage.readBodySingleNodeSYSIO();
				// The current transaction level comes back as one integer item; a null item gives
				// null.
				return it.isNull ? null : DBList.getInt(it);
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Send the stop opcode to the server. No response is read.
	 */
	private void stopSYSIO(){
		synchronized (connection.messageCount) {
			try{
				outMessageBuffer.writeHeaderSYSIO(SYSIO_STOP);

				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending stopSYSIO (opcode SYSIO_STOP) request>>");

				// The returned message id is not used, because no reply is read.
				sendRequest();
				
			}
			catch (IOException | SQLException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	private void setGlobalReference(String globalName, Object... subscripts) throws SQLException, IOException{
		// A global reference is the name, no second name, the subscript count, then the
		// subscripts.
		setReference(globalName, null, true, subscripts);
	}

	private void setClassMethodReference(String className, String methodName, Object... arguments) throws SQLException, IOException{
		// The class name and method name become the two names, followed by the argument count and
		// the arguments.
		setReference(className, methodName, true, arguments);
	}

	private void setFunctionReference(String functionName, String routineName, Object... arguments) throws SQLException, IOException{
		setReference(functionName, routineName, true, arguments);
	}

	private void setInstanceMethodReference(IRISObject instance, String method_or_property, Object... arguments) throws SQLException, IOException{
		// A method call on an object starts with the object's OREF instead of a name.
		setReference(instance, method_or_property, true, arguments);
	}

	private void setInstancePropertyReference(IRISObject instance, String method_or_property, Object... arguments) throws SQLException, IOException{
		// Property references leave out the argument count, so a get sends only the OREF and the
		// property name.
		setReference(instance, method_or_property, false, arguments);
	}

	private void setReference(Object topRef1, String topRef2, boolean setArgCount, Object... subRefs) throws SQLException, IOException{

		//Set method/routine naming
		if (topRef1 instanceof IRISObject) {
			//regular method call
			outMessageBuffer.setOref(((IRISObject) topRef1).oref, connection.connectionInfo.serverLocale, connection.connectionInfo.isUnicodeServer);
		}
		else {
			//setting global or classname
			outMessageBuffer.set((String) topRef1);
		}

		// Global references pass a null second name, so no item is written for it.
		if (topRef2 != null) {
			outMessageBuffer.set(topRef2);
		}

		// For example, getString("^G", 1, "a") writes "^G", the count 2, 1 and "a".
		if (setArgCount) {
			//set ARGC
			outMessageBuffer.set(subRefs.length);
		}

		//Set all the subscripts
		for (int ctr = 0; ctr < subRefs.length; ++ctr) {
			// Each argument is encoded by its runtime type. The order of tests matters because the
			// Serializable branch would also match String, the boxed numbers and the date types.
			Object subRef = subRefs[ctr];

			// A null argument becomes a null item, so the count written above still matches the
			// number of items.
			if (subRef == null) {
				outMessageBuffer.setNull();
			} else if (subRef instanceof Integer) {
				outMessageBuffer.set((Integer)subRef);
			} else if (subRef instanceof Short) {
				outMessageBuffer.set((Short)subRef);
			} else if (subRef instanceof String) {
				outMessageBuffer.set((String)subRef);
			} else if (subRef instanceof Long) {
				outMessageBuffer.set((Long)subRef);
			} else if (subRef instanceof Double) {
				outMessageBuffer.set((Double)subRef);
			} else if (subRef instanceof Float) {
				outMessageBuffer.set((Float)subRef);
			} else if (subRef instanceof byte[]) {
				outMessageBuffer.set((byte[])subRef);
			} else if (subRef instanceof Boolean) {
				outMessageBuffer.set((Boolean)subRef);
			} else if (subRef instanceof Time) {
				// Time, Date and Timestamp are sent as their toString text, matching how the set
				// overloads store them.
				outMessageBuffer.set(subRef.toString());
			} else if (subRef instanceof Date) {
				outMessageBuffer.set(subRef.toString());
			} else if (subRef instanceof Timestamp) {
				outMessageBuffer.set(subRef.toString());
			} else if (subRef instanceof IRISList) {
				outMessageBuffer.set(((IRISList)subRef).getBuffer(), ((IRISList)subRef).size());
			} else if (subRef instanceof InputStream) {
				// Streams and readers are drained fully into memory here; Serializable objects are
				// sent as serialized bytes.
				outMessageBuffer.set(convertInputStreamToByteArray((InputStream)subRef));
			} else if (subRef instanceof Reader) {
				outMessageBuffer.set(convertReaderToString((Reader)subRef));
			} else if (subRef instanceof Serializable) {
				outMessageBuffer.set(convertSerializableToByteArray((Serializable)subRef));
			} else {
				// Any other object is accepted only on protocol 58 or above over a gateway
				// connection. There the connection maps the object to an OREF, which is sent like
				// an instance reference. Otherwise the IllegalArgumentException propagates
				// unwrapped from public callers, since only IO and SQL exceptions are caught
				// there.
				if(connection.connectionInfo.protocolVersion >= 58 && connection.isGateway){
					//Pass any other Java object to IRIS as an OREF
					String upsertedOref = connection.mapLocalObjectToOREF(subRef);
					if(upsertedOref != null){
						outMessageBuffer.setOref(upsertedOref, connection.connectionInfo.serverLocale, connection.connectionInfo.isUnicodeServer);
					} else {
						throw new IllegalArgumentException("Unsupported type: " + subRef.getClass().getCanonicalName());
					}
				} else {
					throw new IllegalArgumentException("Unsupported type: " + subRef.getClass().getCanonicalName());
				}
			}
		}
	}

	public final Object instanceMethodObject(IRISObject instance, String methodName, Object... args){
		// The closed check runs before anything is written, so a closed instance leaves the buffer
		// untouched.
		if (instance.closed)
			throw new RuntimeException("IRISObject '" + instance.oref + "' already closed");

		try{
			outMessageBuffer.writeHeaderSYSIO(VALUE_METHOD);
			setInstanceMethodReference(instance, methodName, args);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending instanceMethodObject (opcode VALUE_METHOD) request : " + instance.oref + "." + methodName + ">>");

				int msgid = sendRequest();

				connection.inMessage.readHeaderSYSIO(msgid);
				ListItem listitem = connection.inMessage.readBodySingleNodeSYSIO();
				
				// Closed proxies are released first, then the result is decoded, with an OREF
				// mapped back to its local Java object.
				releaseClosedIrisObjects();
				Object javaObject = DBList.getObject(listitem, connection.connectionInfo.serverLocale, true);
				if (javaObject instanceof IRISOREF) {
					javaObject = connection.mapLocalObjectFromOREF(((IRISOREF) javaObject).oref);
				}
				return javaObject;
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void instanceMethodVoid(IRISObject instance, String methodName, Object... args){
		if (instance.closed)
			throw new RuntimeException("IRISObject '" + instance.oref + "' already closed");

		try{
			// VOID_METHOD reads only the reply header and then releases closed proxies.
			outMessageBuffer.writeHeaderSYSIO(VOID_METHOD);
			setInstanceMethodReference(instance, methodName, args);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending instanceMethodVoid (opcode VOID_METHOD) request : " + instance.oref + "." + methodName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
				releaseClosedIrisObjects();
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final Object instanceGetProperty(IRISObject instance, String propertyName){
		if (instance.closed)
			throw new RuntimeException("IRISObject '" + instance.oref + "' already closed");

		try{
			outMessageBuffer.writeHeaderSYSIO(GET_PROPERTY);
			// No arguments are passed, so the request is just the OREF and the property name.
			setInstancePropertyReference(instance, propertyName);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending getInstanceProperty (opcode GET_PROPERTY) request : " + instance.oref + "." + propertyName + ">>");

				int msgid = sendRequest();

				connection.inMessage.readHeaderSYSIO(msgid);
				ListItem listitem = connection.inMessage.readBodySingleNodeSYSIO();
				
				releaseClosedIrisObjects();

				Object javaObject = DBList.getObject(listitem, connection.connectionInfo.serverLocale, true);
				if (javaObject instanceof IRISOREF) {
					javaObject = connection.mapLocalObjectFromOREF(((IRISOREF) javaObject).oref);
				}
				return javaObject;
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void instanceSetProperty(IRISObject instance, String propertyName, Object value){
		if (instance.closed)
			throw new RuntimeException("IRISObject '" + instance.oref + "' already closed");

		try{
			outMessageBuffer.writeHeaderSYSIO(SET_PROPERTY);
			// The new value is the single sub-reference and is encoded like any argument by
			// setReference.
			setInstancePropertyReference(instance, propertyName, value);

			synchronized (connection.messageCount) {
				if (connection.logFile != null)
					connection.logFile.logApi(" <<Sending setInstanceProperty (opcode SET_PROPERTY) request : " + instance.oref + "." + propertyName + ">>");

				int msgid = sendRequest();
				connection.inMessage.readHeaderSYSIO(msgid);
				releaseClosedIrisObjects();
			}

		}catch (IOException | SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public final void releaseClosedIrisObjects(){
		// Frees server objects whose local proxies were closed, but only once more than
		// CLOSED_PROXY_UPDATE_THRESHOLD have built up. Below that threshold it does nothing.
		if (
				connection.irisObjectProxyClosed != null && 
				connection.irisObjectProxyClosed.size() > IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD
		) {
			try {
				String[] closedOrefArray;
				// The closed OREFs are passed as a single argument to %ReleaseObjects of
				// %Net.Remote.Gateway.
				Object[] args = {connection.getClosedIrisObjects()};

				ListItem listitem = genericClassMethod("%Net.Remote.Gateway", "%ReleaseObjects", args);
				// The reply is a comma-separated list of OREFs. A null reply means there is
				// nothing to process.
				String closedOrefList = DBList.getString(listitem, connection.getServerLocale());

				if (closedOrefList != null) {
					closedOrefArray = closedOrefList.split(",");
					for(int i=0; i< closedOrefArray.length; i++){
						String oref = closedOrefArray[i];
						// Run the registered destructor, then drop the object from the registry
						if(connection.onDestructRegistry != null && connection.onDestructRegistry.size() > 0 ){
							// The object is looked up before orefRegistry.remove, because the
							// destructor has to be invoked on the still-registered instance. The
							// method is invoked with no arguments; an object without one is only
							// dropped.
							Object obj = connection.orefRegistry.get(oref);
							Method method = connection.onDestructRegistry.get(obj);
							if (method != null)
								method.invoke(obj, (Object[])null);
						}
						// The OREF is removed from the registry whether or not a destructor
						// registry exists or a destructor ran.
						connection.orefRegistry.remove(oref);
					}

				}

			} catch (IOException | SQLException | InvocationTargetException | IllegalAccessException ex) {
				// Failures of the release call and of a destructor invocation are rethrown alike,
				// wrapped in RuntimeException.
				throw new RuntimeException(ex);
			}
		}
	}
}
