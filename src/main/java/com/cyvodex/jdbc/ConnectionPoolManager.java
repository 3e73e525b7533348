package com.cyvodex.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Hands out pooled connections of a data source, honouring:
 *   - MaxPoolSize indicates the maximum number of physical connections in this pool.
 *   - ConnectionWaitTimeout indicates the time (in seconds) waited once the pool is exhausted
 *     before a connection is refused
 */
public final class ConnectionPoolManager implements ConnectionEventListener
{

    ConnectionPoolManager() {}


    /**
     * Reuses an idle connection with the same URL, user and password, otherwise creates one within
     * the max pool size. Because this is synchronized, the wait below blocks other lookups.
     */
    synchronized PooledConnection lookup(IRISConnectionPoolDataSource dataSource, String user, String passwd) throws SQLException
    {
        for( IRISPooledConnection pc : dataSource.pool ) {
            if( pc.checkConnectionParameters(dataSource.getURL(), user, passwd) ) {
                // Moving the connection from the pool to active keeps pool plus active unchanged.
                dataSource.pool.remove(pc);
                dataSource.activeConnections++;
                pc.addConnectionEventListener(this);
                return pc;
            }
        }

        // If (connections-in-use + connections-in-pool) reached max-pool-size, wait for the timeout once
        if ((dataSource.getMaxPoolSize()) <= (dataSource.getPoolCount() + dataSource.activeConnections)) {
            if (dataSource.getConnectionWaitTimeout() > 0)
                try{ Thread.sleep(dataSource.getConnectionWaitTimeout()*1000);} catch(InterruptedException ex) { Thread.currentThread().interrupt(); }
            
            // A connection closed during the wait is back in the pool: a new lookup takes it there.
            for( IRISPooledConnection pc : dataSource.pool )
                if( pc.checkConnectionParameters(dataSource.getURL(), user, passwd) )
                    return lookup(dataSource, user, passwd);
            if ((dataSource.getMaxPoolSize()) <= (dataSource.getPoolCount() + dataSource.activeConnections))
                throw new SQLException("Unable to get a connection: max pool size exceeded.");
        }

        IRISPooledConnection pc = new IRISPooledConnection(dataSource, user, passwd);
        // Registering makes close and error events reach this manager.
        pc.addConnectionEventListener(this);
        dataSource.activeConnections++;
        return pc;
    }


    public void connectionClosed( ConnectionEvent event )
    {
        IRISPooledConnection pc = (IRISPooledConnection) event.getSource();
        // Closing a handed-out connection returns it to the pool.
        pc.returnToPool();
    }



    public void connectionErrorOccurred( ConnectionEvent event )
    {
        PooledConnection pc = (PooledConnection) event.getSource();
        // A connection that had an error is closed instead of pooled, and failures while closing
        // are ignored.
        try {
            pc.close();
        } catch(SQLException e) {}
    }
}
