/*
 * Adds the NClob marker type to IRISClob and passes the connection, oid and cursor number through
 * unchanged.
 */
package com.cyvodex.jdbc;

import java.sql.NClob;
import java.sql.SQLException;

/** An NClob over a server character stream. */

class IRISNClob extends IRISClob implements NClob {

   IRISNClob(IRISConnection conn, byte[] oid, int serverCursorNumber) throws SQLException {
      super(conn, oid, serverCursorNumber);
   }
}
