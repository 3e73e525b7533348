package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * An object that provides hooks for connection pool management.
 * A PooledConnection object represents a physical connection to a data
 * source.  The connection can be recycled rather than being
 * closed when an application is done with it, thus reducing
 * the number of connections that need to be made. 
 * 
 * <p>The PooledConnection interface is used by
 * a middle tier connection manager.  Typically, this
 * connection manager maintains a pool of PooledConnection 
 * objects and re-allocates connections in PooledConnection
 * objects when the getConnection method is called.
 * 
 */

public class IRISPooledConnection implements PooledConnection
{
	
	/**
	 * Only one listener is kept; adding another replaces it.
	 */
	private ConnectionEventListener connectionListener = null;
	private Object statementListener = null;
	private IRISConnectionPoolDataSource myDataSource;
	private IRISConnection physicalConnection;
	private String url;
	private String user;
	private String password;
	private boolean closed = false;

	
	/**
	 * 
	 * @param cpds the data source this pooled connection belongs to
	 * @param usr user name for the connection
	 * @param pwd password for the connection
	 * @throws SQLException
	 */
	
	IRISPooledConnection(IRISConnectionPoolDataSource cpds, String usr, String pwd) throws SQLException
	{
		this.myDataSource = cpds;
		this.url = myDataSource.getURL();
		this.user = usr;
		this.password = pwd;
		// Passes itself so the connection can refer back through its pooled field, which close
		// clears.
		physicalConnection = new IRISConnection(cpds, this.user, this.password, this);
	}
	
	/**
	 * Returns the connection object associated with this PooledConnection Object
	 * 
	 * @return {@link java.sql.Connection}
	 */
	public Connection getConnection() throws SQLException
	{
		// Every call returns the same physical connection, not a new wrapper.
		if (this.closed)
			throw new SQLException("Unable to get connection: PooledConnection object is closed");
		
		return physicalConnection;
	}
	
	/**
	 * Closes the physical connection and removes this PooledConnection
	 * from the pool.
	 */
	
	public synchronized void close() throws SQLException
	{
		// Idle connections are taken out of the pool. A checked-out one is instead subtracted from
		// activeConnections.
		if (this.closed)
			return;

		// Remove link from the logical connection, then close the
		// logical connection so that it is not left open and hoarding 
		// resources but don't invoke the logical close machinery, we're
		// shutting down here.
		
		physicalConnection.pooled = null;
		physicalConnection.close();

		// Close the PooledConnection
		
		this.closed = true;
		connectionListener = null;

		// Remove PooledConnection from the pool or decrement count if physical connection is being closed instead
		
        if (myDataSource.pool.contains(this))
            myDataSource.pool.remove(this);
        else
            myDataSource.activeConnections--;
		
        myDataSource = null;
	}
	
	/** 
	 * Sets the ConnectionEventListener to be notified of
	 * Connection related events.
         *
	 * @see ConnectionEventListener
	 * 
	 * @param l the listener
	 */
	public synchronized void addConnectionEventListener(ConnectionEventListener l)
	{
		if (!closed)
			this.connectionListener = l;
	}
	
	/**
	 * Removes the listener that is notified of Connection related events.
         *
	 * @see ConnectionEventListener
         *
	 * @param l the listener
	 */
	public synchronized void removeConnectionEventListener(ConnectionEventListener l)
	{
		// Clears the listener whatever l is.
		this.connectionListener = null; 
	}
	
	/**
	 * Notify the pool manager that the logical Connection object
	 * has been closed.
	 */
	
	synchronized void release()
	{
		// Only the single registered listener is notified, if there is one.
		ConnectionEvent event = new ConnectionEvent(this);
		if (connectionListener != null)
			connectionListener.connectionClosed(event);
	}
	
	/**
	 * Notify the pool manager that the physical connection failed.
	 */
	
	synchronized void error(SQLException ex)
	{
		if (connectionListener != null)
			connectionListener.connectionErrorOccurred(new ConnectionEvent(this, ex));
	}
	
	/**
	 * Puts this PooledConnection back into the pool.
	 */
	synchronized void returnToPool()
	{
        // The contains check keeps the pool free of duplicates. The active count drops on every
        // call.
        if (!myDataSource.pool.contains(this))
    		myDataSource.pool.add(this);
		myDataSource.activeConnections--;
	}
	
	/**
	 * Exact match on URL, user and password decides whether this connection can be reused.
	 */
	boolean checkConnectionParameters(String url, String usr, String pwd)
	{
		if (this.url.equals(url) && this.user.equals(usr) && this.password.equals(pwd))
			return true;
		else
			return false;
	}

        @Override
        public void addStatementEventListener(javax.sql.StatementEventListener listener) {
            if ( !closed ) {
                // Stored only; no statement events are sent from this class.
                statementListener = listener;
            }
        }

        @Override
        public void removeStatementEventListener(javax.sql.StatementEventListener listener) {
            statementListener = null;
        }

}
