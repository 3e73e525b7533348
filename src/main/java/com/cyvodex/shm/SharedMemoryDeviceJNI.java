/*
 * Connects a Java process to shared memory through a native library. The first constructor call
 * per JVM loads the library, after which the native init call returns a handle kept in shmRef.
 * connect(int) hands that handle and a timeout to native code and, on success, builds the input
 * and output streams on this device. Until connect succeeds, getInputStream and getOutputStream
 * return null. close releases the native handle and resets shmRef to 0.
 */
package com.cyvodex.shm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;

/**
 * Class for implementing reading and writing to shared memory via JNI.
 * Supplies additional methods for connecting and other low level interaction.
 * 
 *
 */
public class SharedMemoryDeviceJNI extends SharedMemoryImpl implements AutoCloseable
{
    /**
     * Static, so it is shared by every instance; the constructor only loads the library while this
     * is still false.
     */
    private static boolean loadedDLL = false;
    
    native ByteBuffer getReadByteBuffer (long shmRef);
    native ByteBuffer getWriteByteBuffer (long shmRef);
    native long InitSharedMemory (int port, String filename, int flags, boolean isServer, int timeout);
    native long InitClientSharedMemory (int pid);
    native long InitClientSharedMemory (int pid, String filename, int flags);
    /**
     * Native handle passed to every native call. The constructor treats 0 as a failed init, and
     * close sets it back to 0.
     */
    long shmRef;
    native int getLastError(long shmRef);
    native boolean connect(long shmRef, int timeout);
    native void close(long shmRef);
    native void flush(long shmRef);
    native void write(long shmRef, byte[] b, int off, int len);
    native int read(long shmRef, byte[] b, int off, int len);
    native int length(long shmRef, int which);
    native int mark (long shmRef, int readAheadLimit);
    native void reset (long shmRef);
    native int available (long shmRef);
    native void waitOnEvent(long shmRef, int timeout);
    native void signalEvent(long shmRef, int timeout);

    private InputStream is;
    private OutputStream os;
    
    private static void loadDLL(String rootDir)
    {
        String ext = "";
        String library= "";
        String partPath = File.separator + "bin" + File.separator;
        try
        {
            // Find the Operating System
            boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
            
            // Pick the library name for this platform
            if (isWin)
            {
                // A 32-bit JVM reports "32", so on Windows it loads XDEVshm32.dll; every other
                // data model loads XDEVshm.dll.
                if (System.getProperty("sun.arch.data.model").matches("32"))
                    library = "XDEVshm32";
                else
                    library = "XDEVshm";
                ext = ".dll";
            }
            else
            {
                ext = ".so";
                library = "libxdevshm";
            } 
            
            
            if (rootDir == null)
            {
                // Without an install directory, the library is looked up on java.library.path by
                // its bare name: loadLibrary adds the platform's "lib" prefix itself.
                System.loadLibrary(library.replaceFirst("^lib", ""));
                loadedDLL = true;
                return;
            }
            
            // For example, rootDir "/opt/app" on Linux gives "/opt/app/bin/libxdevshm.so", which
            // is loaded by its absolute path.
            String shmFile = Paths.get(rootDir, "bin", library+ext).toString();
            System.load(shmFile);
            loadedDLL = true;
        }
        catch (Exception ex)
        {
            // The fallback joins rootDir, its bin folder and the file name as a plain string. Only
            // Exception is caught, so an UnsatisfiedLinkError (an Error) passes straight through.
            if (rootDir == null)
                System.out.println("Exception loading JNI library and missing install directory parameter");
            
            // The second attempt builds the same bin path with File.separator instead of Paths.
            String shmFile = rootDir + partPath + library+ext;
            try
            {
                System.load(shmFile);
            }
            catch (Exception inner)
            {
                System.out.println("Exception loading dll: ");
                System.out.println("\tInitial exception ): "+ex.getMessage());
                System.out.println("\tInner exception ): "+inner.getMessage());
                // Both failure messages are printed before the second exception is rethrown, so
                // the constructor fails with it.
                throw inner;
            }
        }
    }
    
    public SharedMemoryDeviceJNI(int pid, String shmFileName, int optionFlags, String installDir) throws IOException
    {
        if (!loadedDLL)
            loadDLL(installDir);

        // The process id, file name and option flags go straight to native code, which returns 0
        // when it cannot create the shared memory.
        shmRef = InitClientSharedMemory(pid, shmFileName, optionFlags);
        if (shmRef == 0)
        {
            // No handle exists yet, so the error code is read with handle 0.
            throw new IOException("Could not create shared memory, GetLastError returned: "+getLastError(0));
        }
    }

    public void connect(int timeout) throws IOException
    {
        if (! connect(shmRef, timeout))
        {
            throw new IOException("Could not create shared memory, GetLastError returned: "+getLastError(shmRef));
        }
        // The streams are created only after the native connect succeeds, so a failed connect
        // leaves them as they were.
        this.is = new SharedMemoryInputStreamJNI(this);
        this.os = new SharedMemoryOutputStreamJNI(this);
    }

    public InputStream getInputStream()
        throws IOException
    {
        return is;
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return os;
    }

    public synchronized void close()
            throws IOException
    {
        // The handle is released in native code first, then cleared on the Java side.
        close(shmRef);
        shmRef = 0;
    }
   
}
