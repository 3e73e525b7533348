package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Logging class for the IRISDriver.
 */

public final class LogFileStream implements AutoCloseable {
    static final int LOG_RECEIVED = 0;
    static final int LOG_SENT = 1;
    private static final String lineSeparator = System.getProperty("line.separator");

    private PrintWriter output;
    private boolean lent; // output is the caller's writer, which its owner closes
    private String jobID;

    private StringBuffer buffer;
    private StringBuffer asciiDump;
    private boolean closed;
    private TLSimpleDateFormat simpleDateFormat = new TLSimpleDateFormat("HH:mm:ss:SSS");
    
    public boolean bSkipLogging = false;
    
    private byte[] delayedWriteBuffer = null;
    
    /**
     * Class construtor.
     */
    public LogFileStream(PrintWriter pw) throws IOException {
        closed = false;
        jobID = "-1";
        output = pw;
        lent = true;
        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);

        dumpHeader();
    }

    /**
     * Class construtor.
     * @param path String representing the filename for the log file.
     */
    public LogFileStream(String path) throws IOException {
        closed = false;
        jobID = "-1";

        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);

        // Look for a '+' character at the start of path. If present then delete previously
        // existing log file and recreate.
        boolean bNewFile = false;
        // The '+' prefix must come before '-' for both to take effect, because each is stripped in
        // that order.
        if (path.startsWith("+")) {
            bNewFile = true;
            path = path.substring(1);
        }

        // Look for a '-' character at the start of path. If present then don't log
        // sign-on and sign-off packets.
        if (path.startsWith("-")) {
            bSkipLogging = true;
            path = path.substring(1);
        }
        File lf = new File(path);
        if (bNewFile) {
            // A failed delete is ignored; the file is then opened for append anyway.
            lf.delete();
        }

        // Append to the file and flush on every println so the log stays complete.
        output = new PrintWriter(new FileOutputStream(lf, true), true);

        dumpHeader();
    }

    /**
     * Set the job ID associated with this log file.
     * @param j String representing the job ID.
     */
    public synchronized void setJobID(String j) {
        jobID = j;
    }

    private String getCurrentTime() {
        return simpleDateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Dumps log file header info.
     */
    public final void dumpHeader() {
        output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        output.print(lineSeparator + "\tStarted At:\t" + DateFormat.getDateTimeInstance().format(new Date()));
        output.print(lineSeparator + "\tDriver Name:\tcom.cyvodex.jdbc.IRISDriver");
        output.print(lineSeparator + "\tJar File Name:\t" + VersionInfo.getJarFileName());
        output.print(lineSeparator + "\tClient Version:\t" + VersionInfo.getClientVersion());
        output.print(lineSeparator + "\tCompiled At:\t" + VersionInfo.compiledAt());
        output.print(lineSeparator + "\tJDBC Version:\t" + VersionInfo.getJDBCVersion());
        output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-" + lineSeparator);
        output.flush();
    }

    /**
     * Dump the contents of a stream to the log file.
     * @param stream1 byte[] representing the first part of the stream.
     * @param stream2 byte[] representing the second part of the stream.
     * @param offset Offset within stream2 where the bytes should be copied from.
     * @param count The number of bytes to be copied.
     * @param type Is this sent data or received data
     */
    void dump(byte[] stream1, byte[] stream2, int offset, int count, int type, byte[] header) {
        // Combine the given data and then use the general dump routine
        byte[] stream = new byte[stream1.length + count];
        // stream1 is copied whole and then count bytes of stream2 follow it, so the log shows them
        // as one contiguous message.
        BufferUtils.copyByteArray(stream1, 0, stream, 0, stream1.length);
        BufferUtils.copyByteArray(stream2, offset, stream, stream1.length, count);

        dump(stream, 0, stream.length, type, header);
    }
    
    void dump(MessageHeader header, int type)
    {
    	dump(header, type, false);
    }
    
    void dump(MessageHeader header, int type, boolean delayWriteToLog)
    {
    	if (delayWriteToLog)
    	{
    		// The header is copied because hBuffer may be reused before the next dump writes it
    		// out.
    		delayedWriteBuffer = header.hBuffer.clone();
    	}
    	else
    	{
	    	byte[] emptyByte = {};
	    	dump(emptyByte, 0, 0, type, header.hBuffer);
    	}
    }

    /**
     * Dump the contents of a BufferList to the log file
     * @param list the BufferList object to be dumped
     * @param type 1 - data sent, 0 - data received
     */
    void dump(BufferRO list, int type) {
        // The count is the span from the buffer offset to its end length.
        dump(list.getTCPBuffer(), list.getOffset(), list.getEndLength() - list.getOffset(), type, list.Header.hBuffer);
    }

    /**
     * @param stream A byte array representing data from a BufferList.
     */
    final synchronized void dump(byte[] stream, int offset, int count, int type, byte[] header) {
        asciiDump.delete(0, asciiDump.length());
        
        // if the skip flag is set then don't log the sign-on or sign-off packets
	    if (bSkipLogging && header != null)
	    {
	        // check the header to see if it is a sign-on or sign-off
	        // 0x59 & 0x51 is sign-off and 
	        // 0x59 & 0x34 is sign-on
	        if (( (header[12] == 0x59) && (header[13] == 0x51) ) ||
	        	(jobID == "-1" && header[12] == 0x59 && header[13] == 0x34))
	        {
	        	delayedWriteBuffer = null;
	        	return;
	        }
	    }
	    else
	    {
	    	// we need to look at the actual data buffer
	    	if( bSkipLogging && count == 14 && offset == 0 && type == 1) 
	    	{
	    		 if (( (stream[12] == 0x59) && (stream[13] == 0x51) ) ||
		            (stream[12] == 0x59 && stream[13] == 0x34))
	    		 {
	    			 delayedWriteBuffer = null;
	    			 return;
	    		 }
	    	}
	    }
	    
	    // A header saved by the three-argument dump is written here, always as received, ahead of
	    // the current message. If the message is skipped above, the saved header is dropped too.
	    if (delayedWriteBuffer != null)
	    {
	    	// The field is cleared before the recursive call, so the nested dump does not find it
	    	// and repeat.
	    	byte[] delayedWriteBufferCopy = delayedWriteBuffer.clone();
	    	delayedWriteBuffer = null;

	    	byte[] emptyByte = {};
	    	dump(emptyByte, 0, 0, 0, delayedWriteBufferCopy);
	    }
	    
        synchronized (buffer) {
            if (type == LOG_SENT) {
	            buffer.append(lineSeparator)
            		.append("Sent: (")
                    .append(getCurrentTime())
                    .append(") [Job number = ")
                    .append(jobID)
                    .append("] [ThreadID = ")
            		.append(Thread.currentThread().getId())
            		.append("]")
            		.append(lineSeparator);
            }
            else {
            	buffer.append(lineSeparator)
            		.append("Received: (")
	                .append(getCurrentTime())
                    .append(") [Job number = ")
                    .append(jobID)
                    .append("] [ThreadID = ")
                    .append(Thread.currentThread().getId())
            		.append("]")
            		.append(lineSeparator);
            }
            int iHeaderOffset = 0;

            // A header counts as the first 14 bytes, so stream offsets printed below start at 14.
            if (header != null) {
                formatOffset(0);
                iHeaderOffset = 14;
                for (int i = 0; i < 14; i++) {
                    appendCurrent(header[i]);
                }
                formatLine();
            }

            // x is chosen so that (i - x) % 14 hits zero at the 14th byte after offset; offset 28
            // gives x = 1, so lines end at i = 41, 55 and so on.
            int x = (offset % 14) - 1;
            int end = count;
            if (stream != null) {
                // When the array is shorter than offset + count, end stays at count, so the loop
                // runs from offset to count and prints fewer bytes.
                if (stream.length >= (offset + count)) {
                    end += offset;
                }
                if (end > 0) {
                    formatOffset(iHeaderOffset);
                }
                for (int i = offset; i < end; i++) {
                    appendCurrent(stream[i]);
                    if (((i - x) % 14) == 0) {
                        formatLine();
                        if (i + 1 < end) {
                            formatOffset((i - offset + 1) + iHeaderOffset);
                        }
                    }
                }
                // The remainder pads a short last line so its ASCII column lines up; 20 bytes
                // leave 6, which inserts 8 blanks of 4 spaces. Zero means the last line was
                // already emitted full.
                formatLastLine(count % 14);
            }
            synchronized (output) {
                output.println(buffer);                         
            }
            buffer.delete(0, buffer.length());
        }
        // The flush runs outside the buffer lock, after the text is already written.
        output.flush();
    }

    private synchronized void appendCurrent(byte val) {
        appendCurrentHex(val);
        // Bytes outside printable ASCII, negative ones included, show as '.' in the ASCII column.
        if (val >= 32 && val < 127) {
            asciiDump.append((char) val);
        }
        else {
            asciiDump.append(".");
        }
    }

    private synchronized void appendCurrentHex(byte val) {
        // toHexString widens a negative byte to an int with sign extension, giving eight digits,
        // so only the last two are kept; -1 becomes FF.
        String x = Integer.toHexString(val).toUpperCase();
        if (x.length() == 1) {
            x = "0" + x;
        }
        int len = x.length();
        if (len > 2) {
            x = x.substring(len - 2, len);
        }
        x += " ";
        // With a two-digit value plus a space, x is always 3 long, so each byte takes 4 columns.
        if (x.length() == 2) {
            buffer.append("  ").append(x);
        }
        else if (x.length() == 3) {
            buffer.append(" ").append(x);
        }
        else {
            buffer.append(x);
        }
    }

    private synchronized void formatLine() {
        // Five spaces separate the hex column from the ASCII column.
        asciiDump.insert(0, "     ");
        buffer.append(asciiDump.toString()).append(lineSeparator);
        asciiDump.delete(0, asciiDump.length()); // clear where we put the "ascii dump" section
    }

    private synchronized void formatLastLine(int len) {
        if (len != 0) {
            for (int i = len; i < 14; i++) {
                asciiDump.insert(0, "    ");
            }
        }
        formatLine();
    }

    private void formatOffset(int offset) {
        buffer.append("  ");
        String x = Integer.toHexString(offset);
        int len = x.length();
        // Offsets are zero-padded to four hex digits; 30 prints as 001E. Larger values print
        // longer and shift the columns.
        while (len++ < 4) {
            buffer.append("0");
        }
        buffer.append(x.toUpperCase() + ": ");
    }

    public final synchronized void logApiTime(String text) {
        output.println();
        output.println(getCurrentTime() + ") [Job number = " + jobID + "] [ThreadID = " + Thread.currentThread().getId() + "]");
        output.println(text);
        output.flush();
    }
    public final synchronized void logApi(String text) {
        output.println();
        output.println(text);
        output.flush();
    }    

    /**
     * Close and flush the output streams.
     */
    @Override
    public final void close()
    {
        // Later calls are ignored. A lent writer is only flushed; otherwise logging after close
        // writes to a closed writer.
        if (!closed)
        {
            if (lent)
                output.flush();
            else
                output.close();
            closed = true;
        }
    }

}
