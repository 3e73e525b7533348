/*
 * Implements java.sql.DatabaseMetaData for one connection. Every catalog lookup goes through
 * request, which sends one coded message with its arguments on a new forward-only statement and
 * server cursor, then wraps the reply in a result set. All other answers are constants or fields
 * read from the connection, such as the server version, identifier quoting and the mask of
 * supported isolation levels. request holds the connection's messageCount lock while it sends and
 * reads the first reply. When rows remain, it leaves a fetch pending that the connection must read
 * before any other reply.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Database metadata: answers from the connection's state and from what the driver supports; the
 * result-set methods ask the server with the JDBC_* messages.
 */
class IRISDatabaseMetaData extends IRISWrapper implements DatabaseMetaData {
	private final IRISConnection connection;

	IRISDatabaseMetaData(IRISConnection conn) {
		connection = conn;
	}

	/**
	 * Sends one metadata request on a new cursor and returns its rows. The arguments go in order:
	 * String (null as the null item), Integer as int, Boolean as int 0/1, String[] or int[] as a count
	 * and the items (a null array is passed as -1). The reply is the column info, then rows.
	 */
	private ResultSet request(byte[] code, Object... args) throws SQLException {
		// Each call gets its own statement and a new server cursor number, so metadata result sets
		// share no cursor state with user statements or with each other.
		IRISStatement st = new IRISStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		BufferWrite w = st.output.wire;
		st.serverCursorNumber = connection.getServerCursorNumber();
		// The header carries the cursor and the request code; the arguments follow in exactly the
		// order each public method passes them.
		w.writeHeader(st.serverCursorNumber, code);
		for (Object a : args) {
			// A null argument matches none of the instanceof tests and ends in the last branch as
			// a null String.
			if (a instanceof Integer) {
				w.set(((Integer) a).intValue());
			} else if (a instanceof Boolean) {
				w.set((Boolean) a ? 1 : 0);
			} else if (a instanceof String[]) {
				// An array is sent as its count, then each item: types {"TABLE", "VIEW"} go as 2,
				// TABLE, VIEW.
				w.set(((String[]) a).length);
				for (String s : (String[]) a) w.set(s);
			} else if (a instanceof int[]) {
				w.set(((int[]) a).length);
				for (int i : (int[]) a) w.set(i);
			} else {
				w.set((String) a);
			}
		}
		// Sending and reading the first reply under the messageCount lock keeps another thread's
		// message on the shared connection from landing between the two.
		synchronized (connection.messageCount) {
			st.output.send(connection.messageCount.getCount());
			// When readMessage returns ALLOW_ERROR_100 the statement is marked fetchDone, so no
			// next block is requested below.
			if (st.input.readMessage(st, 0, IRISConnection.ALLOW_ERROR_100) == IRISConnection.ALLOW_ERROR_100) {
				st.fetchDone = true;
			}
			// The column info is read from the same reply before the lock is released, so the
			// result set is built on a full description.
			st.columnInfo(st.input.wire);
		}
		IRISResultSet rs = new IRISResultSet(st);
		// As for a result set from an object reference, the next block is asked for at once; the
		// connection reads it before another reply.
		if (!st.fetchDone) {
			rs.requestFetch(connection.messageCount.getCount());
			// Recording the statement tells the connection that a fetch reply is outstanding and
			// must be consumed first.
			connection.activeFetchStatement = st;
		}
		return rs;
	}

	// Result-set methods

	public ResultSet getProcedures(String c, String s, String p) throws SQLException {
		// Each result-set method passes its filters straight to request in this order, null
		// included.
		return request(IRISConnection.JDBC_PROCEDURES, c, s, p);
	}

	public ResultSet getProcedureColumns(String c, String s, String p, String col) throws SQLException {
		return request(IRISConnection.JDBC_PROCEDURECOL, c, s, p, col);
	}

	public ResultSet getTables(String c, String s, String t, String[] types) throws SQLException {
		// A null types array goes as the single int -1 in place of a count, so no filter differs
		// from an empty array, which goes as count 0.
		return request(IRISConnection.JDBC_TABLES, c, s, t, types == null ? -1 : types);
	}

	public ResultSet getSchemas() throws SQLException {
		// Both filters are null, so all schemas are requested.
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String c, String s) throws SQLException {
		return request(IRISConnection.JDBC_SCHEMAS, c, s);
	}

	public ResultSet getCatalogs() throws SQLException {
		return request(IRISConnection.JDBC_CATALOGS);
	}

	public ResultSet getTableTypes() throws SQLException {
		return request(IRISConnection.JDBC_TABLETYPES);
	}

	public ResultSet getColumns(String c, String s, String t, String col) throws SQLException {
		return request(IRISConnection.JDBC_COLUMNS, c, s, t, col);
	}

	public ResultSet getColumnPrivileges(String c, String s, String t, String col) throws SQLException {
		return request(IRISConnection.JDBC_COLUMNPRIV, c, s, t, col);
	}

	public ResultSet getTablePrivileges(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_TABLEPRIV, c, s, t);
	}

	public ResultSet getBestRowIdentifier(String c, String s, String t, int scope, boolean nullable) throws SQLException {
		// scope is sent as an int and nullable as 1 or 0.
		return request(IRISConnection.JDBC_BESTROWID, c, s, t, scope, nullable);
	}

	public ResultSet getVersionColumns(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_VERSIONCOL, c, s, t);
	}

	public ResultSet getPrimaryKeys(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_PRIMARYKEYS, c, s, t);
	}

	public ResultSet getImportedKeys(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_IMPORTEDKEYS, c, s, t);
	}

	public ResultSet getExportedKeys(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_EXPORTEDKEYS, c, s, t);
	}

	public ResultSet getCrossReference(String pc, String ps, String pt, String fc, String fs, String ft) throws SQLException {
		return request(IRISConnection.JDBC_CROSSREFERENCE, pc, ps, pt, fc, fs, ft);
	}

	public ResultSet getTypeInfo() throws SQLException {
		return request(IRISConnection.JDBC_TYPEINFO);
	}

	public ResultSet getIndexInfo(String c, String s, String t, boolean unique, boolean approximate) throws SQLException {
		// unique and approximate are sent as 1 or 0, after the three name filters.
		return request(IRISConnection.JDBC_INDEXINFO, c, s, t, unique, approximate);
	}

	public ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException {
		return request(IRISConnection.JDBC_UDTS, c, s, t, types == null ? -1 : types);
	}

	public ResultSet getSuperTypes(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_SUPER_TYPES, c, s, t);
	}

	public ResultSet getSuperTables(String c, String s, String t) throws SQLException {
		return request(IRISConnection.JDBC_SUPER_TABLES, c, s, t);
	}

	public ResultSet getAttributes(String c, String s, String t, String a) throws SQLException {
		return request(IRISConnection.JDBC_GET_ATTRIBUTES, c, s, t, a);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		// The request carries no arguments after its header.
		return request(IRISConnection.JDBC_CLIENT_INFO_PROPERTIES);
	}

	public ResultSet getFunctions(String c, String s, String f) throws SQLException {
		return request(IRISConnection.JDBC_GET_FUNCTIONS, c, s, f);
	}

	public ResultSet getFunctionColumns(String c, String s, String f, String col) throws SQLException {
		return request(IRISConnection.JDBC_GET_FUNCTION_COLUMNS, c, s, f, col);
	}

	public ResultSet getPseudoColumns(String c, String s, String t, String col) throws SQLException {
		return request(IRISConnection.JDBC_PSEUDO_COLUMNS, c, s, t, col);
	}

	// The connection and the server

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public String getURL() throws SQLException {
		return connection.url;
	}

	public String getUserName() throws SQLException {
		return connection.user;
	}

	public boolean isReadOnly() throws SQLException {
		// Delegates to the connection's own read-only state.
		return connection.isReadOnly();
	}

	public String getDatabaseProductName() throws SQLException {
		return "CyvoDex IRIS";
	}

	public String getDatabaseProductVersion() throws SQLException {
		// Read from connection.connectionInfo, with no round trip to the server.
		return connection.connectionInfo.serverVersion;
	}

	public int getDatabaseMajorVersion() throws SQLException {
		return connection.connectionInfo.serverMajorVersion;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return connection.connectionInfo.serverMinorVersion;
	}

	public String getDriverName() throws SQLException {
		return "CyvoDex IRIS JDBC";
	}

	public String getDriverVersion() throws SQLException {
		// The driver's version numbers come from VersionInfo and not from the server.
		return VersionInfo.getClientVersion();
	}

	public int getDriverMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	public int getDriverMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	public int getJDBCMajorVersion() throws SQLException {
		// Together with getJDBCMinorVersion this reports JDBC 4.3.
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 3;
	}

	// Transactions: the isolation levels are the bit mask from the connect reply.

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// Every bit of level must be in the mask: with READ_COMMITTED (2) and SERIALIZABLE (8) the
		// mask is 10, so asking for 2 gives true and 4 false. TRANSACTION_NONE (0) always gives
		// true.
		return (connection.supportedIsolationLevels & level) == level;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		// Fixed, and not taken from the isolation mask.
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return true;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	// Identifiers: delimited ids are quoted with " when the server allows them.

	public String getIdentifierQuoteString() throws SQLException {
		// When delimited ids are not on, a single space is returned, which JDBC callers read as no
		// quoting.
		return connection.delimitedIds == 1 ? "\"" : " ";
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		// Quoted mixed-case names are reported as stored only when delimited ids are on.
		return connection.delimitedIds == 1;
	}

	public String getSQLKeywords() throws SQLException {
		return "";
	}

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public String getSearchStringEscape() throws SQLException {
		// A backslash escapes _ and % in the pattern arguments of the catalog methods.
		return "\\";
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	// No catalogs: Connection.getCatalog answers null.

	public String getCatalogTerm() throws SQLException {
		// An empty term and separator, with every catalog support method false, match the lack of
		// catalogs.
		return "";
	}

	public String getCatalogSeparator() throws SQLException {
		return "";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return true;
	}

	// SQL

	public boolean allProceduresAreCallable() throws SQLException {
		return true;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		// Nulls sort low, so they come first in ascending order and last in descending order.
		return true;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int from, int to) throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	public int getSQLStateType() throws SQLException {
		// Reports SQLSTATE values as X/Open codes, using the interface's own constant.
		return sqlStateXOpen;
	}

	// Limits: 0 is no limit or not known.

	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	// Driver features: no scroll-sensitive cursors, held cursors only, batches (EB), several result
	// sets (MS) but one open at a time, one generated key, named parameters in calls.

	public boolean supportsResultSetType(int type) throws SQLException {
		// Any value other than TYPE_SCROLL_SENSITIVE gives true, including values that are not
		// result-set types.
		return type != ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// concurrency is never examined, so CONCUR_UPDATABLE gets the same answer as
		// CONCUR_READ_ONLY.
		return type != ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		// Only scroll-insensitive result sets report their own deletes as visible.
		return type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		// Accepts only HOLD_CURSORS_OVER_COMMIT, the value getResultSetHoldability reports.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		// No RowId values are offered for any lifetime.
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}
}
