/*
 * Sends protocol data to the server over an OutputStream and logs what it sends to an optional
 * LogFileStream. The send method hands the current BufferWrite wire the stream, byte count and
 * log. setWire swaps in a new wire and returns the old one so a caller can restore it.
 * writeHeaderAndSend writes the header and body directly, then logs them as sent data.
 */
package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public final class OutStream {
    LogFileStream logFile;
    public BufferWrite wire; // data sent to the server
    private int protocolVersion = 0x3A;
    OutputStream outputStream;
    private IRISConnection connection;

    public OutStream(OutputStream output, LogFileStream log) {
        outputStream = output;
        logFile = log;
        wire = new BufferWrite(null);
    }

    OutStream(IRISConnection conn) throws IOException
    {
        outputStream = conn.outputStream;
        wire = new BufferWrite(null);
        connection = conn;
        // The 0x3A default survives only with the stream-and-log constructor, until setConnection
        // is called.
        protocolVersion = connection.protocolVersion;
        logFile = connection.logFile;
    }
    
    /*
     * Attaches the connection and takes over its connection info and protocol version.
     */
    public void setConnection(IRISConnection conn) {
        connection = conn;
        wire.setConnectionInfo(conn.connectionInfo);
        protocolVersion = connection.protocolVersion;
    }
    
    // Send the data to the server
    public final synchronized void send(int count) throws SQLException {

        try {
            wire.dumpData(outputStream, count, logFile);
        }

        catch (IOException e) {
            // Any write failure becomes an SQLException with SQLState 08S01 and vendor code 461.
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }

    final synchronized BufferWrite setWire(BufferWrite w) {
        BufferWrite old = wire;
        wire = w;
        return old;
    }

    public void writeHeaderAndSend(byte[] header, byte[] buffer, int bufferLength) throws IOException {
        // Locking the shared stream keeps each 14-byte header and its body adjacent when other
        // threads also write to it.
        synchronized(outputStream) {
            outputStream.write(header, 0, 14);
            outputStream.write(buffer, 0, bufferLength);
            outputStream.flush();
        }
        if (logFile != null) {
            // Type 1 equals LOG_SENT.
            logFile.dump(buffer, 0, bufferLength, 1, header);
        }
    }


}
