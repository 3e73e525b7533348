/*
 * Turns the device's native read, which returns 0 when nothing is there, into a blocking stream
 * read. It alternates reads with waits on the device's event until data arrives or the handle
 * drops to 0.
 */
package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from shared memory through the native calls of a SharedMemoryDeviceJNI.
 */
class SharedMemoryInputStreamJNI extends InputStream
{
    private final SharedMemoryDeviceJNI device;

    SharedMemoryInputStreamJNI(SharedMemoryDeviceJNI device)
    {
        this.device = device;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
    }

    /**
     * Blocks until at least one byte is there; a closed device ends the stream.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        for (;;)
        {
            // Copied once per pass so the read and the wait use the same handle even if shmRef
            // changes meanwhile; 0 ends the stream.
            long ref = device.shmRef;
            if (ref == 0)
                return -1;
            int n = device.read(ref, b, off, len);
            if (n != 0)
                return n;
            // The loop reads again after every wait, so the timeout only bounds the delay of a
            // missed event.
            device.waitOnEvent(ref, 1);
        }
    }
}
