package com.cyvodex.shm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class provides a socket implementation for communicating using shared memory
 * via a file descriptor mapped in memory for cross language I/O.
 * 
 */
public class SharedMemorySocket
        extends Socket
{
    private boolean bound = false;
    private boolean connected = false;
    private boolean closed = false;
    private Object closeLock = new Object();
    private boolean shutIn = false;
    private boolean shutOut = false;
    private FileChannel fileChannel;
    private String installDir;

    /** Maps the possible arguments of the connection string to key, value pairs **/
    private final Map<String, String> argMap = new LinkedHashMap<String, String>()
    {
        {
            put("SHM",           "SHM");
            put("DOLLARJ",        "");
            // The default SIZE is 10*1024*4 = 40960.
            put("SIZE",          Integer.valueOf(10 * 1024 * 4).toString());
            put("FILENAME",      "");
            put("FLAG",          "");
            put("OPENTIMEOUT",   "");
        }
    };

    /**
     * The implementation of this Socket.
     */
    SharedMemoryImpl impl;
    
    /**
     * Tracks the type of SharedMemory instance to create. 
     */
    private SharedMemoryType smType = SharedMemoryType.FILE;
    private String namespace = null;

    /**
     * Creates an unconnected socket.
     */
    public SharedMemorySocket()
    {
    }

    /**
     * Creates an unconnected socket from the supplied parameter string.
     * 
     * @param host A pipe delimited string comprised of the following arguments: SHM|DOLLARJ|SIZE|FILENAME|FLAG|OPENTIMEOUT
     */
    public SharedMemorySocket(final String host)
    {
        MapArguments(host);
    }

    /**
     * Creates an unconnected socket which can be connected to the namespace using the 
     * host arguments supplied.
     * 
     * @param host A pipe delimited string comprised of the following arguments: SHM|DOLLARJ|SIZE|FILENAME|FLAG|OPENTIMEOUT
     * @param namespace The namespace to connect to.
     */
    public SharedMemorySocket(final String host, final String namespace)
    {
        this.namespace = namespace;
        MapArguments(host);
    }

    /**
     * Creates an unconnected socket with a specific SharedMemoryType.
     * 
     * FILE utilizes a java.nio.FileChannel to write to the file specified by the 'filename' property.
     * Other types are created through JNI when connecting.
     * 
     * @param shmProperties A pipe delimited string comprised of the following arguments: SHM|DOLLARJ|SIZE|FILENAME|FLAG|OPENTIMEOUT
     * @param namespace The namespace to connect to.
     * @param sharePath The install directory; if null or empty, CACHE_HOME is used.
     * @param type A enumeration used to inform the driver which type of SharedMemory to use on the java side.
     */
    public SharedMemorySocket(final String shmProperties, final String namespace, final String sharePath, final SharedMemoryType type)
    {
        this.smType = type;
        this.namespace = namespace;
        // installDir must be set before MapArguments, which uses it to build the shared memory
        // file path.
        this.installDir = (sharePath != null && !sharePath.isEmpty()) ? sharePath : System.getenv("CACHE_HOME");
        MapArguments(shmProperties);
        
        switch (type)
        {
        case FILE:
            // fileChannel was opened by MapArguments, on the supplied FILENAME or on one it built.
            impl = new SharedMemoryDevice(fileChannel);
            break;
        default:
            break;
        }

    }

    /**
     * Creates an unconnected socket with the supplied SharedMemoryImpl as the implementation.
     * @param impl The SharedMemoryImpl to use
     * @throws SocketException if impl is null
     */
    protected SharedMemorySocket(SharedMemoryImpl impl) throws SocketException
    {
        this.impl = impl;
        if(impl == null)
            throw new SocketException("SharedMemory has not been initialized");
    }

    /**
     * Builds a formatted string from the supplied parameters.
     * 
     * @param dollarJ The ID of your Java process. If null, will be generated in MapArguments().
     * @param shmSize The size of the shared memory. Default: 40 * 1024.
     * @param shmName The path be formatted to create the filename for your shared memory. If null, will be created.
     * @param shmWaitFlag The flag used by SharedMemoryDeviceJNI. Default: 0.
     * @param openTimeout The time for the socket to attempt the open the file. Default: 12.
     * @return A formatted parameter string.
     */
    public static String FormatParameters(final Integer dollarJ, final Integer shmSize, final String shmName, final Integer shmWaitFlag, final Integer openTimeout)
    {
        return  "SHM" + "|" + (dollarJ == null ? "" : dollarJ) + "|" + 
                              (shmSize == null ? "" : shmSize) + "|" +
                              (shmName == null ? "" : shmName) + "|" +
                              (shmWaitFlag == null ? "" : shmWaitFlag) + "|" +  
                              (openTimeout == null ? "" : openTimeout);
    }

    /**
     * Builds a formatted string from the supplied parameters.
     * 
     * @param dollarJ The ID of your Java process. If null, will be generated in MapArguments().
     * @param shmName The path to be formatted to create the filename for your shared memory. If null, will be created.
     * @param shmWaitFlag The flag used by SharedMemoryDeviceJNI. Default: 0.
     * @return A formatted parameter string.
     */
    public static String FormatParameters(final Integer dollarJ, final String shmName, final Integer shmWaitFlag)
    {
        return FormatParameters(dollarJ, null, shmName, shmWaitFlag, null);
    }
    
    /**
     * Builds a formatted string from the supplied parameters.
     * 
     * @param shmName The path to be formatted to create the filename for your shared memory. If null, will be created.
     * @param shmWaitFlag The flag used by SharedMemoryDeviceJNI. Default: 0.
     * @return A formatted parameter string.
     */
    public static String FormatParameters(final String shmName, final Integer shmWaitFlag)
    {
        return FormatParameters(null, null, shmName, shmWaitFlag, null);
    }
    
    /**
     * Builds a formatted string from the supplied parameters.
     * 
     * @param shmWaitFlag The flag used by SharedMemoryDeviceJNI. Default: 0.
     * @return A formatted parameter string.
     */
    public static String FormatParameters(final Integer shmWaitFlag)
    {
        return FormatParameters(null, null, null, shmWaitFlag, null);
    }
    
    /**
     * Normalizes a 'host' parameter list: an open timeout of "0" and any
     *     file name are cleared, and the list is upper-cased.
     * 
     * @param hostStr The parameter list being checked.
     * @return The updated parameter list.
     */
    public static String ValidateHostString(final String hostStr)
    {
        // A limit of -1 keeps trailing empty fields, so a full six-field string always has indices
        // 3 and 5. A string with fewer fields throws ArrayIndexOutOfBoundsException.
        String[] params = hostStr.toUpperCase().split("\\|", -1);
        
        final String openTimeout = params[5];
        if (openTimeout.equals("0"))
            params[5] = "";
        
        final String fileName = params[3];
        if (!fileName.equals(""))
            params[3] = "";
     
        String validatedStr = params[0];
        for (int i = 1; i < params.length; i++)
            validatedStr += ("|" + params[i]);
        
        return validatedStr;
    }
    
    /**
     * Accepts a pipe delimited string 'parseHostArgs' of the arguments with corresponding values and
     *   assigns them to their associated keys as stored in argMap.
     *   
     * Ignores arguments supplied beyond the known keys.
     * 
     * @param parseHostArgs A pipe delimited string comprised of the following arguments: SHM|DOLLARJ|SIZE|FILENAME|FLAG|OPENTIMEOUT
     */
    public void MapArguments(final String parseHostArgs)
    {
        // Without a limit, split drops trailing empty fields, so missing trailing fields keep
        // their map defaults. The case is kept, so a file name stays as given.
        final String[] entries = parseHostArgs.split("\\|");
        
        int i = 0;
        for (String key : argMap.keySet())
        {
            if (entries.length <= i)
                break;
            
            if (entries[i] != null)
                argMap.put(key, entries[i]);
            
            i++;
        }
        
        switch (smType)
        {
        case FILE:
            String shmFile = argMap.get("FILENAME");
            String dollarj = argMap.get("DOLLARJ");

            if (shmFile == null || shmFile.isEmpty()) 
            {
                if (dollarj == null || dollarj.isEmpty())
                {
                    // A random int, which may be negative, stands in for the process ID when none
                    // is given.
                    dollarj = Integer.valueOf((new Random()).nextInt()).toString();
                    argMap.put("DOLLARJ", dollarj);
                }
                if (this.installDir != null)
                    shmFile = this.installDir + "\\mgr\\" + this.namespace + "\\xdev" + dollarj + ".shm";
                else
                    shmFile = "xdev" + dollarj + ".shm";
                argMap.put("FILENAME", shmFile);
            }

            File file = new File(shmFile);
            RandomAccessFile raf = null;
            try
            {
                // The RandomAccessFile is kept open through its channel. If the file cannot be
                // opened, the error is thrown with its cause.
                raf = new RandomAccessFile(file, "rw");
                fileChannel = raf.getChannel();
            }
            catch (FileNotFoundException e)
            {
                throw new UncheckedIOException(e);
            }
            break;

        default:
            break;
        }     
    }

    /**
     * @return A pipe delimited string containing the arguments of the current socket and their associated values.
     */
    public String unMapArguments()
    {
        Object[] values = argMap.values().toArray();

        String out = "";

        for (int i = 0; i < values.length; i++)
            out += (values[i].toString() + "|");

        return out;
    }

    /**
     * Connects this socket to a namespace.
     * 
     * Uses the OPENTIMEOUT argument if set; otherwise a timeout of 12 is used.
     */
    public void connect(final String dollarj)
            throws IOException
    {
        connect(dollarj, 0);
    }

    /**
     * Connects this socket to a namespace.
     * 
     * The underlying shared memory implementation is created and then the connect call is performed on the 
     * implementation itself.
     *
     * 
     * @param dollarj The ID of the Java process to connect.
     * @param timeout The timeout to wait while attempting to connect to the instance in Cache; 0 means 12.
     * @throws IOException If an I/O error occurs connecting the socket.
     */
    public void connect(final String dollarj, int timeout)
            throws IOException
    {
        int connectionTimeout = timeout;
        String openTimeout = argMap.get("OPENTIMEOUT");
        
        // Set connection timeout.
        if (openTimeout != "")
        {
            try
            {
                connectionTimeout = Integer.valueOf(openTimeout);
            }
            catch (NumberFormatException ex)
            {
                connectionTimeout = timeout;
            }
        }

        // Ensure connection timeout is positive.
        if (connectionTimeout == 0)
            connectionTimeout = 12;
        else if (connectionTimeout < 0)
            throw new IllegalArgumentException("connect: timeout can't be negative");

        // Attempt to connect to the instance of Cache and ensure the socket is in the correct state.
        if (isClosed())
            throw new SocketException("Socket is closed");
        if (isConnected())
            throw new SocketException("already connected");
        
        
        try
        {
            switch (smType)
            {
            case FILE:
                // The FileChannel is setup in MapArguments(); a socket made without a device gets one on it.
                if (impl == null)
                    impl = new SharedMemoryDevice(fileChannel);
                break;

            default:
                // For JNI types, dollarj replaces the mapped DOLLARJ and must parse as an int to
                // be used as the pid.
                argMap.put("DOLLARJ", dollarj);
                int       pid = Integer.parseInt(dollarj);
                String    file = argMap.get("FILENAME");
                int       optionFlags = 0;

                try
                {
                    optionFlags = Integer.parseInt(argMap.get("FLAG"));
                }
                catch (Exception ex)
                {
                    // keep the default flag
                }
                
                this.impl = new SharedMemoryDeviceJNI(pid, file, optionFlags, installDir);
               
                break;
            }
        }
        catch (Exception e)
        {
            // Creation failures, such as a dollarj that is not a number, fail the connect.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }


        // Attempt to connect the implementation.
            try
            {
                impl.connect(connectionTimeout);
            }
            catch (IOException e)
            {
                throw e;
            }

        // The socket is marked connected and bound only after impl.connect returns without
        // throwing.
        connected = true;
        bound = true;
    }

    /**
     * Returns the current IP address of the machine this is running on.
     */
    public InetAddress getInetAddress()
    {
        if (!isConnected())
            return null;

        try
        {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * Returns the current IP address of the machine this is running on.
     */
    public InetAddress getLocalAddress()
    {
        return getInetAddress();
    }

    /**
     * Returns -1 when connected, as shared memory has no port number; 0 otherwise.
     */
    public int getPort()
    {
        if (!isConnected())
            return 0;
        // -1 is returned when connected because shared memory has no port.
        return -1;
    }

    public int getLocalPort()
    {
        return getPort();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        if (!isConnected())
            return null;
        // Port 0, as shared memory has no port and an InetSocketAddress takes no -1.
        return new InetSocketAddress(getInetAddress(), 0);
    }

    public SocketAddress getLocalSocketAddress()
    {
        if (! isBound())
            return null;
            return new InetSocketAddress(getLocalAddress(), 0);
    }

    /**
     * Returns null. This method is not implemented.
     */
    public SocketChannel getChannel()
    {
        return null;
    }

    public InputStream getInputStream()
            throws IOException
    {
        if (isClosed())
            throw new SocketException("Socket is closed");
        if (! isConnected())
            throw new SocketException("Socket is not connected");
        if (isInputShutdown())
            throw new SocketException("Socket input is shutdown");
        return impl.getInputStream();
    }

    public OutputStream getOutputStream()
            throws IOException
    {
        if (isClosed())
            throw new SocketException("Socket is closed");
        if (! isConnected())
            throw new SocketException("Socket is not connected");
        if (isOutputShutdown())
            throw new SocketException("Socket output is shutdown");
        return impl.getOutputStream();
    }

    public void setTcpNoDelay(final boolean on)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public boolean getTcpNoDelay()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public void setSoLinger(final boolean on,
                            final int linger)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public int getSoLinger()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public void sendUrgentData(final int data)
            throws IOException
    {
        throw new SocketException("Not Implemented");
    }

    public void setOOBInline(final boolean on)
            throws SocketException
    {

        throw new SocketException("Not Implemented");
    }

    public boolean getOOBInline()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized void setSoTimeout(final int timeout)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized int getSoTimeout()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized void setSendBufferSize(int size)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized int getSendBufferSize()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized void setReceiveBufferSize(int size)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized int getReceiveBufferSize()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public void setKeepAlive(final boolean on)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public boolean getKeepAlive()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public void setTrafficClass(final int tc)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public int getTrafficClass()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public void setReuseAddress(final boolean on)
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public boolean getReuseAddress()
            throws SocketException
    {
        throw new SocketException("Not Implemented");
    }

    public synchronized void close()
            throws IOException
    {
        // The close state is read under closeLock, the same lock isClosed uses, so a second close
        // returns without closing impl again.
        synchronized (closeLock)
        {

            if (isClosed())
                return;
            if (impl != null)
                impl.close();
            // The file MapArguments opened is closed as well, whether or not a device was made on it.
            if (fileChannel != null)
                fileChannel.close();
            closed = true;
        }
    }

    public void shutdownInput()
            throws IOException
    {
        if (isClosed())
            throw new SocketException("Socket is closed");
        if (! isConnected())
            throw new SocketException("Socket is not connected");
        if (isInputShutdown())
            throw new SocketException("Socket input is already shutdown");
        impl.shutdownInput();
        shutIn = true;
    }

    public void shutdownOutput()
            throws IOException
    {
        if (isClosed())
            throw new SocketException("Socket is closed");
        if (! isConnected())
            throw new SocketException("Socket is not connected");
        if (isOutputShutdown())
            throw new SocketException("Socket output is already shutdown");
        impl.shutdownOutput();
        shutOut = true;
    }

    public String toString()
    {
        try
        {
            if (!isConnected())
                return "Socket[unconnected]";
            return "Socket[addr=" + getInetAddress() + ",port=" + getPort() + "]";
        }
        catch (Exception e)
        {
            return "Socket[unconnected]";
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isBound()
    {
        return bound;
    }

    public boolean isClosed()
    {
        synchronized (closeLock)
        {
            return closed;
        }
    }

    public boolean isInputShutdown()
    {
        return shutIn;
    }

    public boolean isOutputShutdown()
    {
        return shutOut;
    }

    private static SocketImplFactory factory = null;

    /**
     * Sets the client socket implementation factory for the
     * application. The factory can be specified only once.
     * 
     * @param fac
     *            the desired factory.
     * @throws SocketException
     *             if the factory is already defined.
     * @throws IOException
     *             if an I/O error occurs when setting the socket factory.
     */
    public static synchronized void setSocketImplFactory(SocketImplFactory fac)
            throws IOException
    {
        // The factory can be set only once and is not reset; the SecurityManager check runs after
        // the duplicate check.
        if (factory != null)
        {
            throw new SocketException("factory already defined");
        }
        SecurityManager security = System.getSecurityManager();
        if (security != null)
        {
            security.checkSetFactory();
        }
        factory = fac;
    }

    /**
     * Does nothing; performance preferences do not apply to shared memory.
     */
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    {
    }
}
