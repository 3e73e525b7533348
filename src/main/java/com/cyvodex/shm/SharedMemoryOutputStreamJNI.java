/*
 * Forwards writes straight to the device's native calls. Every call first checks the shared handle
 * through ref, so a write after the handle drops to 0 fails with SocketException.
 */
package com.cyvodex.shm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Writes to shared memory through the native calls of a SharedMemoryDeviceJNI; flush hands the
 * bytes to the server and signals it.
 */
class SharedMemoryOutputStreamJNI extends OutputStream
{
    private final SharedMemoryDeviceJNI device;

    SharedMemoryOutputStreamJNI(SharedMemoryDeviceJNI device)
    {
        this.device = device;
    }

    private long ref() throws SocketException
    {
        long ref = device.shmRef;
        if (ref == 0)
            throw new SocketException("Socket is closed");
        return ref;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        device.write(ref(), b, off, len);
    }

    public void flush() throws IOException
    {
        // Read once so the flush and the signal go to the same handle even if shmRef changes
        // between them.
        long ref = ref();
        device.flush(ref);
        device.signalEvent(ref, 0);
    }
}
