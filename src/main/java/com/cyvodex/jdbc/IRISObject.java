package com.cyvodex.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Proxy for a server object identified by oref. All calls go through the IRIS instance for this
 * thread and connection.
 */
public class IRISObject implements AutoCloseable {
    private IRISConnection connection = null;
    public IRIS iris;
    String oref = null;
    boolean closed = false;
    
    /// One IRIS instance per connection, kept separately for each thread.
    private static ThreadLocal<HashMap<IRISConnection, IRIS>> threadLocalIrisMap =
        new ThreadLocal<HashMap<IRISConnection, IRIS>>() {
            @Override protected HashMap<IRISConnection, IRIS> initialValue() {
                return new HashMap<IRISConnection, IRIS>();
            }
    };
    
    IRISObject(IRISConnection conn, String objRef)
        throws SQLException {
        connection = conn;
        oref = objRef;
        HashMap<IRISConnection, IRIS> irisMap = IRISObject.threadLocalIrisMap.get();
        iris = irisMap.get(conn);
        if (null == iris) { 
            iris = IRIS.createIRIS(conn);
            irisMap.put(conn, iris);
        }
        // Held weakly so the proxy map does not keep this object alive; finalize can then close
        // it.
        conn.irisObjectProxyMap.put(oref, new WeakReference<IRISObject>(this));
    }
    
    public Object invoke(String methodName, Object... args) {
        return iris.instanceMethodObject(this, methodName, args);
    }

    public void invokeVoid(String methodName, Object... args) {
        iris.instanceMethodVoid(this, methodName, args);
    }
    
    public Object get(String propertyName) {
        return iris.instanceGetProperty(this, propertyName);
    }

    public void set(String propertyName, Object value) {
        iris.instanceSetProperty(this, propertyName, value);
    }
    
    @Override
    public void close() {
        // Repeated close calls do nothing once closed is set. The oref is queued in
        // irisObjectProxyClosed.
        if (!closed) {
            synchronized (connection.irisObjectProxyClosed) {
                if (connection.irisObjectProxyClosed == null) {
                    connection.irisObjectProxyClosed = new ArrayList<String>();
                }

                connection.irisObjectProxyMap.remove(oref);
                connection.irisObjectProxyClosed.add(oref);
                closed = true;
            }
        }
    }
    
    @Override
    public void finalize() {
        if (!closed) {
            this.close();
        }
    }
}
