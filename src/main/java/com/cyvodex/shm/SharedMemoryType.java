/*
 * Selects the device: FILE the mapped-file exchange of SharedMemoryDevice, JNI the native calls.
 */
package com.cyvodex.shm;

/**
 * The kind of shared memory a SharedMemorySocket uses: a memory-mapped file, or the native library.
 */
public enum SharedMemoryType
{
    FILE,
    JNI
}
