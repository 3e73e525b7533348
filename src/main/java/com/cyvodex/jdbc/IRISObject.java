/*
 * Proxies one server-side object, named by its oref string, forwarding method calls and property
 * reads and writes to an IRIS instance shared by all proxies of one connection on the current
 * thread. The constructor finds or creates that IRIS through a thread-local weak map and registers
 * the proxy, held weakly, in the connection's proxy map under its oref. Closing removes that entry
 * and appends the oref to the connection's closed list.
 */
package com.cyvodex.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class IRISObject implements AutoCloseable {
    private IRISConnection connection = null;
    public IRIS iris;
    String oref = null;
    boolean closed = false;
    
    /// One IRIS instance per connection, kept separately for each thread. Both are held weakly (the
    /// proxies hold their IRIS), so a thread's map keeps no connection that is no longer used.
    private static ThreadLocal<WeakHashMap<IRISConnection, WeakReference<IRIS>>> threadLocalIrisMap =
        new ThreadLocal<WeakHashMap<IRISConnection, WeakReference<IRIS>>>() {
            @Override protected WeakHashMap<IRISConnection, WeakReference<IRIS>> initialValue() {
                return new WeakHashMap<IRISConnection, WeakReference<IRIS>>();
            }
    };
    
    IRISObject(IRISConnection conn, String objRef)
        throws SQLException {
        connection = conn;
        oref = objRef;
        WeakHashMap<IRISConnection, WeakReference<IRIS>> irisMap = IRISObject.threadLocalIrisMap.get();
        WeakReference<IRIS> irisReference = irisMap.get(conn);
        iris = irisReference == null ? null : irisReference.get();
        // A missing entry and a reference already cleared by the collector both lead here, so a
        // fresh IRIS is built and cached for later proxies on this thread.
        if (null == iris) { 
            iris = IRIS.createIRIS(conn);
            irisMap.put(conn, new WeakReference<IRIS>(iris));
        }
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
        // The closed flag makes every call after the first do nothing, so an explicit close
        // followed by finalize queues the oref once.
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
    
    /**
     * Proxies dropped without close still get their oref queued on the connection's closed list
     * when collected.
     */
    @Override
    public void finalize() {
        if (!closed) {
            this.close();
        }
    }
}
