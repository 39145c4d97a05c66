/*
 * Copies every byte written to a wrapped output stream into a per-stream trace file, when Trace
 * reports that the named stream in the given context should be logged. The constructor decides
 * once whether a trace file exists. Each write goes to the wrapped stream first and is then copied
 * to the file, and close shuts both in that order. Trace-file failures are logged through Trace
 * and never thrown, and they drop the file so the object keeps working as a plain pass-through.
 * Wrapped-stream failures are thrown to the caller.
 */
package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TraceOutputStream extends OutputStream {

    /**
     * Receives every call first and is stored without a null check, so a null stream makes every
     * write, flush and close throw NullPointerException.
     */
    OutputStream delegate = null;
    /**
     * Null when logging was not chosen, opening failed, a copy failed and the file was closed, or
     * close has run; every copy step checks it first.
     */
    FileOutputStream fileStream = null;
    /**
     * Path used to open the trace file and quoted in each log message; it stays null when the
     * stream is not logged.
     */
    String fileName;
    
    /**
     * Constructs a TraceOutputStream object.
     */
    public TraceOutputStream(String streamName, Object context, OutputStream outStream) {
        this.delegate = outStream;
        // The trace file is decided only here; when this returns false the object never opens one
        // and only forwards.
        if(Trace.isStreamLogged(streamName, context)) {
            this.fileName = Trace.getFullStreamName(streamName, context) + DECODED_STRING_8;
            try {
                this.fileStream = new FileOutputStream(this.fileName);
                Trace.logInfo(DECODED_STRING_9, DECODED_STRING_11+this.fileName);
            } catch (IOException e) {
                // An open failure is logged and swallowed, leaving fileStream null, so
                // construction still succeeds and writes still reach the wrapped stream.
                Trace.logError(DECODED_STRING_10, DECODED_STRING_7+this.fileName, e);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        this.delegate.flush();
    }

    /**
     * Closes the wrapped stream and then the trace file, if one is open.
     * 
     * @throws IOException if closing the wrapped stream fails
     * 
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        // Any Throwable from the wrapped stream is caught only so the trace file gets closed too,
        // and is then rethrown unchanged, so the caller still sees the first failure.
        try {
            this.delegate.close();
        } catch (Throwable e) {
            if(this.fileStream != null) {
                try { 
                    this.fileStream.close();
                    this.fileStream = null;
                    Trace.logInfo(DECODED_STRING_18, DECODED_STRING_25+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_22, DECODED_STRING_21+this.fileName, e2);
                }
            }
            throw e;
        }
        // Reached only after the wrapped stream closed cleanly; because fileStream is cleared
        // after closing, a second close skips this block and only closes the wrapped stream again.
        if(this.fileStream != null) {
            try { 
                this.fileStream.close();
                this.fileStream = null;
                Trace.logInfo(DECODED_STRING_20, DECODED_STRING_24+this.fileName);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_19, DECODED_STRING_23+this.fileName, e);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        // The wrapped stream is written first, so its IOException propagates and the byte is never
        // copied; the trace file only holds bytes the wrapped stream accepted.
        this.delegate.write(b);
        if(this.fileStream != null) {
            try {
                this.fileStream.write(b);
            } catch (IOException e) {
                // A copy failure is logged and not thrown, and the trace file is closed and
                // dropped so that later writes stop copying.
                Trace.logError(DECODED_STRING_5, DECODED_STRING_1+this.fileName, e);
                try { 
                    this.fileStream.close();
                    // Runs only if close succeeded; when close throws, fileStream keeps its value
                    // and the next write tries the same file again.
                    this.fileStream = null;
                    Trace.logInfo(DECODED_STRING_6, DECODED_STRING_4+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_3, DECODED_STRING_2+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        this.delegate.write(buffer);
        if(this.fileStream != null) {
            try {
                this.fileStream.write(buffer);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_17, DECODED_STRING_13+this.fileName, e);
                try { 
                    this.fileStream.close();
                    this.fileStream = null;
                    Trace.logInfo(DECODED_STRING_14, DECODED_STRING_15+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_16, DECODED_STRING_12+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Both targets get the same offset and length, so the file copy matches exactly the slice
        // sent to the wrapped stream.
        this.delegate.write(buffer, offset, length);
        if(this.fileStream != null) {
            try {
                this.fileStream.write(buffer, offset, length);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_30, DECODED_STRING_28+this.fileName, e);
                try { 
                    this.fileStream.close();
                    this.fileStream = null;
                    Trace.logInfo(DECODED_STRING_31, DECODED_STRING_26+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_27, DECODED_STRING_29+this.fileName, e2);
                }
            }
        }
    }
    
    /**
     * These constants are static, so they are built once at class initialization, before any
     * constructor or write can use them.
     */
    private final static String DECODED_STRING_2 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_4 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_1 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_3 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_10 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_6 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_5 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_8 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_15 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_17 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_13 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_12 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_14 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_16 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_29 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_30 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_27 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_28 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_31 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_26 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_25 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_9 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_23 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_21 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_24 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_11 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_22 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_20 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_7 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_19 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_18 = decodeString(encodeChars(""));
    
    /**
     * Flips a one-character input by XOR with 8; inputs of any other length come back as their
     * characters unchanged.
     */
    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length == 1) {
            c[0] = (char)(c[0]^(char)8);
        }
        return c;
    }
    
    /**
     * XORs each character with a key picked by its index modulo 5 from 46, 36, 26, 34 and 8; for
     * example, index 7 gives 7 % 5 = 2 and key 26. Applying the same key twice restores a
     * character, and the result is interned so that equal strings share one instance.
     */
    private static String decodeString(char[] c) {
        for(int i=0, l=c.length; i<l; i++) {
            char c1;
            switch(i%5) {
                case 0: c1=(char)46;
                break;
                case 1: c1=(char)36;
                break;
                case 2: c1=(char)26;
                break;
                case 3: c1=(char)34;
                break;
                default: c1=(char)8;
                break;
            }
            c[i] = (char)(c[i]^c1);
        }
        return new String(c).intern();
    }
}
