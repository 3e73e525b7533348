/*
 * Fixes the contract every shared memory device keeps: connect first, then fetch the streams, then
 * close.
 */
package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * The device behind a SharedMemorySocket.
 */
abstract class SharedMemoryImpl
{
    /**
     * @param timeout Seconds to wait for the server to attach.
     */
    abstract void connect(int timeout) throws IOException;

    abstract InputStream getInputStream() throws IOException;

    abstract OutputStream getOutputStream() throws IOException;

    abstract void close() throws IOException;

    /**
     * Devices that cannot half-close keep these defaults, which always throw SocketException.
     */
    void shutdownInput() throws IOException
    {
        throw new SocketException("Not Implemented");
    }

    void shutdownOutput() throws IOException
    {
        throw new SocketException("Not Implemented");
    }
}
