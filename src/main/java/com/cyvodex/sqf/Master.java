package com.cyvodex.sqf;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * This class encapsulates one JDBC connection to the shard master namespace.
 */
public final class Master {
	private final IRISConnection m_conn;
	private final IRIS m_iris;
	private final Address m_addr;

	public Master(IRISConnection conn, String host, int port, String namespace, String user, String password, String logFile) throws SQLException {
		m_conn = conn;
		m_iris = IRIS.createIRIS(conn); 
		m_addr = new Address(host, port, namespace, user, password, logFile);
	}

	/**
	 * Returns the address of the IRIS server on which the broker runs. 
	 */
	public Address address() {
		return m_addr;
	}

	public IRIS getIRIS() {
		return m_iris;
	}

	/**
	 * Creates a Sharder to this shard master namespace.
	 * @param query The SQL statement to be sharded.
	 */
	public Sharder getSharder(final String query) throws SQLException {
		assert ! m_conn.isClosed();
		// The reply is read in order: SQL text, key fields with names, then per factor an address
		// and a start bound, with range pairs where that start is negative.
		ListReader reader = broker(query);
		final String sql = reader.getString();
		final int[] keyFields = new int[reader.getInt()];
		for (int i = 0; i < keyFields.length; ++i) {
			keyFields[i] = reader.getInt();
			reader.getString(); // Discard field name returned.
		}
		Factor[] factorArray = new Factor[reader.getInt()];
		int[] starts = new int[factorArray.length + 1];
		int[] rangeMap = null;
		for (int i = 0; i < factorArray.length; ++i) {
			factorArray[i] = new Factor(sql, getAddress(reader));
			starts[i] = reader.getInt();
			// A negative start means minus the count of [low, high] hash ranges that follow, each
			// mapped to this factor; low and high must lie within 0..maxhash.
			if (starts[i] < 0) {
				if (rangeMap == null) 
					rangeMap = new int[maxhash + 1];
				for (int j = 0; j < -starts[i]; j++) {
					int low = reader.getInt();
					int high = reader.getInt();
					for (int key = low; key <= high; ++key) 
						rangeMap[key] = i;
				}
			}
		}
		// The closing bound of maxhash makes the starts array one longer than the factor list, so
		// a binary search always lands inside it.
		starts[factorArray.length] = maxhash;
		final List<Factor> factors = prune(factorArray, keyFields);
		abstract class AbstractSharder implements Sharder {
			@Override
			public Factor getProduct() { 
				return new Factor(query, m_addr); 
			}
			@Override
			public List<Factor> getFactors() {
				return factors; 
			}
			@Override
			public String toString() {
				StringBuilder b = new StringBuilder(1024);
				dump(b);
				return b.toString();
			}
			void dump(StringBuilder sb, String key, Object val) {
				sb.append("\n " + key + " : " + val);
			}
			void dump(StringBuilder sb, String key, int[] val) {
				dump(sb, key, Arrays.toString(val));
			}
			void dump(StringBuilder sb) {
				dump(sb, "factors", factors);
			}
		} // AbstractSharder
		final int[] fields = keyFields;
		final int[] bounds = starts;
		final int[] map = rangeMap; // Could be null.
		// With no key fields, records are spread in turn over all factors, whatever their content.
		if (fields.length == 0) { // Round robin.
			class RoundRobinSharder extends AbstractSharder {
				/**
				 * The factor count is taken once, so the cycle runs 0, 1, ..., size-1 and then
				 * wraps to 0; this state is not thread safe.
				 */
				int last = factors.size();
				int next = 0; 
				@Override
				public int getFactor(Record record) {
					if (next == last)
						next = 0;
					return next++;
				}
				void dump(StringBuilder sb) {
					dump(sb, "method ", "round-robbin");
					super.dump(sb);
				}	
			}
			return new RoundRobinSharder();
		}
		// Data left in the reply after the key fields and factors marks a foreign-key map, which
		// is used only for a single key field.
		if (fields.length == 1 && ! reader.isEnd()) { // ForeignIdSharder
			class ForeignIdSharder extends AbstractSharder {
			    final int[] m_map;
				final int m_rangeSize;
				final String m_mapOwner;

				public ForeignIdSharder(foreignIdInfo info) {
				    m_map = info.map();
				    m_rangeSize = info.rangeSize();
				    m_mapOwner = info.mapOwner();
				}

				@Override
				public int getFactor(Record record) throws SQLException {
					Object key = record.fields[fields[0]];
					if (key == null) 
						throw new SQLException("Shard key is null");
					// The key must parse as an integer. With a range size of 1000, key 2500 falls
					// in range 3, and the map value there, less one, is the factor index.
					Integer fld = Integer.valueOf(key.toString());
					int range = (fld / m_rangeSize) + 1;
					if (range < 1 || range >= m_map.length)
						throw new SQLException("Shard key " + fld + " is outside any existing id range of " + m_mapOwner);
					return m_map[range] - 1;
				}
				void dump(StringBuilder sb) {
					dump(sb, "method ", "foreign-id");
					super.dump(sb);
				    dump(sb, "map ", m_map);
				    dump(sb, "rangeSize ", m_rangeSize);
					dump(sb, "mapOwner ", m_mapOwner);
				}	
			}
			return new ForeignIdSharder(parseForeignIdInfo(reader));
		}
		class KeyHashSharder extends AbstractSharder {
			@Override
			public int getFactor(Record r) {
				CRC32 crc32 = new CRC32();
				for (int field : fields) {
					Object value = r.fields[field];
					String fld = value == null ? "" : value.toString();
					// The value is upper-cased and stripped of trailing whitespace only, since the
					// "x" guards leading spaces from trim; the "x" then becomes a space, so "ab "
					// hashes as " AB".
					fld = ("x" + fld.toUpperCase()).trim();
					fld = " " + fld.substring(1, fld.length());
					crc32.update(fld.getBytes()); // TODO: Consider an optimized CRC32 function.
				}
				// The hash lies in 0..maxhash-1; an explicit range map takes precedence over the
				// start bounds.
				int hash = (int) (crc32.getValue() % maxhash);
				if (map != null)
					return map[hash];
				int i = Arrays.binarySearch(bounds, hash);
				// A miss returns minus the insertion point minus one, so -i-2 is the index of the
				// last start below the hash, the factor whose range holds it.
				return i < 0 ? -i - 2 : i;
			}
			void dump(StringBuilder sb) {
				dump(sb, "method ", "key-hash");
				super.dump(sb);
				dump(sb, "fields ", fields);
				dump(sb, "bounds ", bounds);
			}	
		}
		return new KeyHashSharder();
	}

	class foreignIdInfo {
		foreignIdInfo(int[] map, int rangeSize, String mapOwner) {
			m_map = map;
			m_rangeSize = rangeSize;
			m_mapOwner = mapOwner;
		}
		int[] m_map;
		int m_rangeSize;
		String m_mapOwner;
		public int[] map() {
			return m_map;
		}
		public int rangeSize() {
			return m_rangeSize;
		}
		public String mapOwner() {
			return m_mapOwner;
		}
	}

	private foreignIdInfo parseForeignIdInfo(ListReader reader) throws SQLException {
		int mapSizeTotal = reader.getInt();
		int mapSizeReturned = reader.getInt();
		int rangeSize = reader.getInt();
		String mapOwner = reader.getString();

		// Map slot 0 is unused, which lets range numbers index it directly from 1.
		int[] map = new int[1 + mapSizeTotal];
		String mapString = reader.getString();
		int previousSize = 0;
		int newSizeReturned = 0;
		// Only part of the map, or none of it, may come back at first; once the entries in hand are
		// filled in (previousSize), the remaining ranges are fetched in batches starting after the
		// last one received, and each character's code is one map entry.
		do {
			if (previousSize == mapSizeReturned && mapSizeReturned < mapSizeTotal) {
				reader = shardMapRanges(mapOwner, mapSizeReturned + 1);
				// Skip total map size field
				reader.getInt();
				newSizeReturned = reader.getInt();
				if (newSizeReturned == 0)
					throw new SQLException("Shard map of " + mapOwner + " is missing ranges from " + (mapSizeReturned + 1));
				// Skip rangeSize field
				reader.getInt();
				mapString = reader.getString();
			}
			// Fill in the map
			if (mapString != null)
			for (int i = 0; i < mapString.length(); i++)
				map[i + previousSize + 1] = mapString.charAt(i);
			mapSizeReturned += newSizeReturned;
			previousSize = mapSizeReturned;
		} while (mapSizeReturned < mapSizeTotal);
		return new foreignIdInfo(map, rangeSize, mapOwner);
	}

	/*
	 * @return A reader positioned after the success status of %BrokerShardOp().
	 */
	private ListReader broker(String query) throws SQLException {
		assert ! m_conn.isClosed();
		try {
			ListReader reader;
			try { 
				// The call is made first with an extra argument; a <PARAMETER> error means the
				// server takes only the query, so it is retried without it.
				reader = classMethodList("%BigData.ShardingManager", "%BrokerShardOp", "SQ", query, 1); 
			} catch (RuntimeException e) {
				if (! e.getMessage().contains("<PARAMETER>")) 
					throw e;
				reader = classMethodList("%BigData.ShardingManager", "%BrokerShardOp", "SQ", query); 
			}
			Object result = reader.getObject();
			// Result is 1 on success; otherwise an error message follows.
			if (result instanceof Long && (Long) result == 1)
				return reader;
			throw new SQLException(reader.getString());
		} catch (RuntimeException e) {
			// Fall back to a single factor on this server.
			Utilities.log("Exception calling %sBrokerShardOp(): %s", "%", e.getMessage());
			// On failure a reply is built in the same layout as the server's: the query, no key
			// fields, and one factor at this server.
			ListWriter writer = new ListWriter(m_conn.getServerLocale());
			writer.set(query);
			writer.set(0);
			writer.set(1);
			// Addresses starting with SHM| are replaced by the loopback address.
			if (m_addr.host.startsWith("SHM|"))
				writer.set("127.0.0.1");
			else
				writer.set(m_addr.host);
			writer.set(m_addr.port);
			writer.set(m_addr.namespace);
			writer.set(0);
			return new ListReader(writer);
		}
	}

	private ListReader shardMapRanges(String mapOwner, int firstRange) throws SQLException {
		assert ! m_conn.isClosed();
		try {
			ListReader reader = classMethodList("%BigData.ShardingManager", "%GetShardMapRanges", "SQ", mapOwner, firstRange);
			Object result = reader.getObject();
			// Result is 1 on success; otherwise an error message follows.
			if (result instanceof Long && (Long) result == 1)
				return reader;
			throw new SQLException(reader.getString());
		} catch (RuntimeException e) {
			Utilities.log("Exception calling %%GetShardMapRanges():%s", e.getMessage());
			// On failure the reply reports nothing returned, and the caller reports the map's
			// missing ranges.
			ListWriter writer = new ListWriter(m_conn.getServerLocale());
			writer.set(0);
			writer.set(0);
			writer.set(0);
			return new ListReader(writer);
		}
	}

	/**
	 * @return A list of factors partitioning a set of queries with the same structure across shards.
	 */
	public List<Factor> getFactors(List<String> queries, int mfpi) throws SQLException {
		assert ! m_conn.isClosed();
		int count = queries.size();
		try {
			Object[] args = new Object[1 + count];
			queries.toArray(args);
			// The argument array is rotated so that mfpi comes first; the order of the queries
			// then no longer matches the list.
			args[count] = args[0]; 	// mfpi goes first; the first query moves to the end.
			args[0] = mfpi;
			ListReader reader = functionList("qsetpart", "%apiSQL", args);
			Factor[] factorArray = new Factor[reader.getInt()];
			for (int i = 0; i < factorArray.length; ++i) {
				factorArray[i] = getFactor(reader);
			}
			return Arrays.asList(factorArray);
		} catch (RuntimeException e) {
			Utilities.log("Exception calling qsetpart^apiSQL():" + e.getMessage());
			Factor[] factorArray = new Factor[count];
			for (int i = 0; i < count; ++i) {
				factorArray[i] = new Factor(queries.get(i), m_addr);
			}
			return Arrays.asList(factorArray);
		}
		
	}

	/**
	 * Reads [host, port, namespace] members of an address from a ListReader.
	 */
	private Address getAddress(ListReader list) throws SQLException {
		return new Address(
			list.getString(), // DNS name or IP address of IRIS host
			Integer.parseInt(list.getString()), // TCP port number of IRIS instance
			list.getString(), // Name of IRIS namespace
			m_addr.user, m_addr.password, m_addr.logFile
		).normalize();
	}

	/**
	 * Reads [sql, host, port, namespace] members of a query from a ListReader.
	 */
	private Factor getFactor(ListReader list) throws SQLException {
		return new Factor(list.getString(), getAddress(list));
	}

	/**
	 * Returns all factors, unless the key is degenerate and the "autobalance" property
	 * is false, in which case only factors on the local system are returned (if any).
	 */
	private List<Factor> prune(Factor[] factors, int[] key) {
		// Keeping only local factors applies only to round robin, and if no factor is local all
		// factors are kept.
		if (key.length == 0 && ! m_conn.getProperty("autobalance", true)) {
			List<Factor> list = new ArrayList<Factor>(factors.length);
			for (Factor f : factors) if (f.address.isLocal()) list.add(f);
			if (! list.isEmpty()) return list;
		}
		return Arrays.asList(factors);
	}

	private ListReader classMethodList(String className, String method, Object...args) throws SQLException {
		byte[] bytes = m_iris.classMethodBytes(className, method, args);
		return new ListReader(bytes, bytes.length, m_conn.getServerLocale());
	}

	private ListReader functionList(String func, String routine, Object...args) throws SQLException {
		byte[] bytes = m_iris.functionBytes(func, routine, args);
		return new ListReader(bytes, bytes.length, m_conn.getServerLocale());
	}

	public String toString() { 
		return m_addr.toString(); 
	}
	private final static int maxhash = 2048;
}
