/*
 * Lets a client and server on one machine talk through a mapped region of a shared file instead of
 * a socket. connect maps the region and runs the handshake in the class comment, and only then
 * creates In and Out. These poll the shared ints through get and set and back off with pause. The
 * closed flag is shared by close and both streams: once it is set, a read that finds an empty
 * block ends the stream, and a waiting write fails.
 */
package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The FILE device: client and server exchange bytes through a file that both map into memory.
 *
 * The region is the first SIZE (40960) bytes of the file; ints are 4 bytes, little-endian:
 *    0  client state: 1 once the client has connected, 2 once it has closed
 *    4  server state: 1 once the server has attached, 2 once it has closed
 *    8  bytes waiting in the client-to-server block, 0 when the block is free
 *   12  bytes waiting in the server-to-client block, 0 when the block is free
 *   16  client-to-server block, CAP = (SIZE - 16) / 2 bytes
 *   16 + CAP  server-to-client block, CAP bytes
 * A writer waits until its block's count is 0, fills the block from its start and then stores
 * the count (on flush, or when the block is full); the reader takes the bytes and stores 0 once
 * it has taken them all. A side stores its closed state only after its last count.
 * Handshake: connect zeroes the server state and both counts, stores client state 1 and waits
 * up to the timeout for server state 1. The server, given the file name (FILENAME of the host
 * string), waits for client state 1, maps the same bytes and stores server state 1.
 * A reader that finds its block empty and the other side closed sees the end of the stream.
 */
class SharedMemoryDevice extends SharedMemoryImpl
{
    static final int SIZE = 10 * 1024 * 4;
    /**
     * (40960 - 16) / 2 = 20472, so the client block spans bytes 16 to 20487 and the server block
     * starts at 20488.
     */
    static final int CAP = (SIZE - 16) / 2;
    /**
     * Reads and writes the header ints with volatile semantics, so a count stored after the block
     * bytes is seen only after those bytes; every offset used is a multiple of 4.
     */
    private static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    private final FileChannel channel;
    private MappedByteBuffer region;
    /**
     * Volatile because the stream loops that test it may run on other threads than close.
     */
    private volatile boolean closed;
    private InputStream is;
    private OutputStream os;

    /**
     * @param channel The open shared memory file; null when none could be opened, and then
     *     connect fails.
     */
    SharedMemoryDevice(FileChannel channel)
    {
        this.channel = channel;
    }

    private int get(int at)
    {
        return (int) INT.getVolatile(region, at);
    }

    private void set(int at, int value)
    {
        INT.setVolatile(region, at, value);
    }

    /**
     * Spins briefly, then sleeps a millisecond per call.
     */
    private static void pause(int i) throws InterruptedIOException
    {
        // The first 1000 waits of a loop spin, keeping latency low for quick replies; later waits
        // sleep so a long wait does not hold a processor busy.
        if (i < 1000)
        {
            Thread.onSpinWait();
            return;
        }
        try
        {
            Thread.sleep(1);
        }
        catch (InterruptedException e)
        {
            // Thread.sleep clears the interrupt flag when it throws; the stream caller sees the
            // interrupt as this exception.
            throw new InterruptedIOException();
        }
    }

    void connect(int timeout) throws IOException
    {
        if (channel == null)
            throw new IOException("Shared memory file is not open");
        // Each connect maps the region again. The header is reset before client state 1 is stored,
        // so a server that sees 1 finds clean counts and no stale server state.
        region = channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
        set(4, 0);
        set(8, 0);
        set(12, 0);
        set(0, 1);
        // The timeout is in seconds; the long multiply keeps large values from overflowing, and
        // with 0 the loop gives up about a millisecond later if the server has not attached.
        long end = System.currentTimeMillis() + timeout * 1000L;
        for (int i = 0; get(4) != 1; i++)
        {
            if (System.currentTimeMillis() > end)
            {
                set(0, 2);
                // Client state 2 is stored before throwing, so a server arriving late sees a
                // closed client rather than a waiting one.
                throw new SocketTimeoutException("Shared memory connect timed out");
            }
            pause(i);
        }
        is = new In();
        // Streams exist only after a successful connect; until then the getters return null.
        os = new Out();
    }

    InputStream getInputStream() throws IOException
    {
        return is;
    }

    OutputStream getOutputStream() throws IOException
    {
        return os;
    }

    void close() throws IOException
    {
        // Calls after the first do nothing.
        if (closed)
            return;
        closed = true;
        // The region is null when connect never mapped it, and then no closed state is stored.
        if (region != null)
            set(0, 2);
        if (channel != null)
            channel.close();
    }

    /**
     * Reads the server-to-client block.
     */
    private class In extends InputStream
    {
        private int pos;

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            int n;
            for (int i = 0;; i++)
            {
                // The state is read before the count, so the last block of a closing server is
                // still seen.
                boolean end = closed || get(4) == 2;
                if ((n = get(12)) != 0)
                    break;
                if (end)
                    return -1;
                pause(i);
            }
            // pos counts the bytes already taken from the current block of n. With n = 100 and
            // reads of 40, the calls return 40, 40 and 20, and only the third frees the block.
            len = Math.min(len, n - pos);
            region.get(16 + CAP + pos, b, off, len);
            pos += len;
            // Storing 0 hands the block back to the server, which may then overwrite it, so it
            // happens only after every byte has been copied out.
            if (pos == n)
            {
                pos = 0;
                set(12, 0);
            }
            return len;
        }
    }

    /**
     * Fills the client-to-server block.
     */
    private class Out extends OutputStream
    {
        private int pos;

        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            while (len > 0)
            {
                // Waits only when starting a new block: pos > 0 means the client already owns a
                // partly filled block that the server is not reading.
                for (int i = 0; pos == 0 && get(8) != 0; i++)
                {
                    if (closed)
                        throw new SocketException("Socket is closed");
                    if (get(4) == 2)
                        throw new SocketException("Shared memory closed by the server");
                    pause(i);
                }
                // Copies as much as fits. Writing 50000 bytes to an empty block sends 20472, waits
                // for the server to free the block, sends another 20472, and leaves 9056 pending
                // until a flush.
                int k = Math.min(len, CAP - pos);
                region.put(16 + pos, b, off, k);
                pos += k;
                off += k;
                len -= k;
                if (pos == CAP)
                    flush();
            }
        }

        public void flush() throws IOException
        {
            // The volatile set orders the count after the earlier puts. With pos 0 nothing is
            // stored, so an empty flush leaves the block free.
            if (pos > 0)
            {
                set(8, pos);
                pos = 0;
            }
        }
    }
}
