/*
 * Keeps idle pooled connections in a queue and counts the ones handed out, so the driver's pool
 * manager can reuse, limit or create connections. restartConnectionPool closes every queued
 * connection and zeroes the count.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class IRISConnectionPoolDataSource
extends IRISDataSource
implements ConnectionPoolDataSource
{
    /**
     * lookup compares this with the idle count plus activeConnections; once it is reached, lookup
     * waits once and then refuses.
     */
    private int maxPoolSize = 40;
    private int connectionWaitTimeout = 0;
    /**
     * lookup adds one each time it hands out a connection.
     */
    int               activeConnections;
    LinkedBlockingQueue<IRISPooledConnection> pool;


    public IRISConnectionPoolDataSource()
    {
        pool = new LinkedBlockingQueue<IRISPooledConnection>();
        activeConnections = 0;
    }

    
    public synchronized PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(getUser(), getPassword());
    }

    
    public synchronized PooledConnection getPooledConnection(String usr, String pwd) throws SQLException
    {
        getURL();
        return driver.CPManager.lookup(this, usr, pwd);
    }


    public synchronized void restartConnectionPool() throws SQLException
    {
        Iterator<IRISPooledConnection> iter = pool.iterator();
        while (iter.hasNext())
            iter.next().close();
        
        pool.clear();
        activeConnections = 0;
    }

    
    public synchronized int getPoolCount()
    {
        return pool.size();
    }


    public synchronized void setMaxPoolSize(int max)
    {
        this.maxPoolSize = max;
    }

    
    public synchronized int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }
    
    
    public int getConnectionWaitTimeout()
    {
        return connectionWaitTimeout;
    }

    
    /**
     * In seconds: lookup sleeps this long once when the pool is full, and zero means no wait.
     */
    public void setConnectionWaitTimeout(int timeout)
    {
        this.connectionWaitTimeout = timeout;
    }
}
