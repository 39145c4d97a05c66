/*
 * Copies every character written to a wrapped Writer into a per-stream trace file, when Trace
 * reports that the named stream in the given context should be logged. The constructor opens the
 * file once. Each of the six write overloads sends the data to the wrapped writer first and then
 * to the file, and close shuts both in that order. Trace-file failures are logged through Trace
 * and swallowed, after which the file is dropped and the object only forwards. Wrapped-writer
 * failures reach the caller.
 */
package com.valtarex.lib.debug;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Every write overload is overridden, so each call reaches the wrapped writer and the file once,
 * through the matching overload, rather than through Writer's inherited defaults that route to
 * write(char[], int, int).
 */
public class TraceWriter extends Writer {

    /**
     * Target of every call, stored without a null check; a null writer makes writes, flush and
     * close throw NullPointerException.
     */
    Writer delegate = null;
    /**
     * Null unless the file opened and has neither failed nor been closed; each copy step tests it
     * before use.
     */
    FileWriter fileWriter = null;
    String fileName;
    
    /**
     * Constructs a TraceWriter object.
     */
    public TraceWriter(String streamName, Object context, Writer writer) {
        this.delegate = writer;
        // Logging is decided only here; when Trace says no, fileName stays null and no file is
        // ever created.
        if(Trace.isStreamLogged(streamName, context)) {
            this.fileName = Trace.getFullStreamName(streamName, context) + DECODED_STRING_10;
            try {
                // FileWriter encodes with the platform default charset and replaces any existing
                // file at this path.
                this.fileWriter = new FileWriter(this.fileName);
                Trace.logInfo(DECODED_STRING_6, DECODED_STRING_7+this.fileName);
            } catch (IOException e) {
                // The IOException is logged and swallowed, so construction never fails because of
                // the trace file, and fileWriter stays null.
                Trace.logError(DECODED_STRING_9, DECODED_STRING_8+this.fileName, e);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#flush()
     */
    @Override
    public void flush() throws IOException {
        // Only the wrapped writer is flushed here; the trace file's buffered characters are
        // written out when it is closed.
        this.delegate.flush();
    }

    /**
     * Closes the wrapped writer and then the trace file, if one is open.
     * 
     * @throws IOException if closing the wrapped writer fails
     * 
     * @see java.io.Writer#close()
     */
    @Override
    public void close() throws IOException {
        // Any Throwable from the wrapped writer is caught just to close the trace file as well,
        // and is then rethrown unchanged so the caller sees the first failure.
        try {
            this.delegate.close();
        } catch (Throwable e) {
            if(this.fileWriter != null) {
                try { 
                    this.fileWriter.close();
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_28, DECODED_STRING_30+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_25, DECODED_STRING_24+this.fileName, e2);
                }
            }
            throw e;
        }
        // Runs only after a clean close of the wrapped writer; errors closing the file are logged
        // and not thrown, so close still returns normally.
        if(this.fileWriter != null) {
            try { 
                this.fileWriter.close();
                // Clearing the field makes a repeated close skip the file, though the wrapped
                // writer is closed again each time.
                this.fileWriter = null;
                Trace.logInfo(DECODED_STRING_27, DECODED_STRING_29+this.fileName);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_23, DECODED_STRING_26+this.fileName, e);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(int)
     */
    @Override
    public void write(int c) throws IOException {
        // Per the Writer contract, only the low 16 bits of c are written; the wrapped writer goes
        // first, so its failure skips the copy.
        this.delegate.write(c);
        if(this.fileWriter != null) {
            try {
                this.fileWriter.write(c);
            } catch (IOException e) {
                // Copy failures are logged, and the file is then closed and dropped, leaving later
                // writes to go to the wrapped writer alone.
                Trace.logError(DECODED_STRING_41, DECODED_STRING_39+this.fileName, e);
                try { 
                    this.fileWriter.close();
                    // Reached only when close succeeds; if close throws, fileWriter is kept and
                    // the next write tries the same file again.
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_42, DECODED_STRING_40+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_38, DECODED_STRING_37+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(char[])
     */
    @Override
    public void write(char[] buffer) throws IOException {
        this.delegate.write(buffer);
        if(this.fileWriter != null) {
            try {
                this.fileWriter.write(buffer);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_32, DECODED_STRING_33+this.fileName, e);
                try { 
                    this.fileWriter.close();
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_36, DECODED_STRING_35+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_31, DECODED_STRING_34+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(char[], int, int)
     */
    @Override
    public void write(char[] buffer, int offset, int length) throws IOException {
        // The same offset and length go to both targets, so the file receives exactly the slice
        // the wrapped writer got; any exception from the wrapped writer skips the copy.
        this.delegate.write(buffer, offset, length);
        if(this.fileWriter != null) {
            try {
                this.fileWriter.write(buffer, offset, length);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_13, DECODED_STRING_14+this.fileName, e);
                try { 
                    this.fileWriter.close();
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_12, DECODED_STRING_15+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_16, DECODED_STRING_11+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(java.lang.String)
     */
    @Override
    public void write(String str) throws IOException {
        // The String is passed on as a String instead of being turned into chars here, leaving the
        // conversion to each target.
        this.delegate.write(str);
        if(this.fileWriter != null) {
            try {
                this.fileWriter.write(str);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_4, DECODED_STRING_2+this.fileName, e);
                try { 
                    this.fileWriter.close();
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_0, DECODED_STRING_3+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_1, DECODED_STRING_5+this.fileName, e2);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(java.lang.String, int, int)
     */
    @Override
    public void write(String str, int offset, int length) throws IOException {
        this.delegate.write(str, offset, length);
        if(this.fileWriter != null) {
            try {
                this.fileWriter.write(str, offset, length);
            } catch (IOException e) {
                Trace.logError(DECODED_STRING_17, DECODED_STRING_19+this.fileName, e);
                try { 
                    this.fileWriter.close();
                    this.fileWriter = null;
                    Trace.logInfo(DECODED_STRING_18, DECODED_STRING_20+this.fileName);
                } catch (IOException e2) {
                    Trace.logError(DECODED_STRING_22, DECODED_STRING_21+this.fileName, e2);
                }
            }
        }
    }
    
    /**
     * Built once at class initialization, before any constructor runs, so the messages are ready
     * for the constructor's own log calls.
     */
    private final static String DECODED_STRING_2 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_4 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_17 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_3 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_10 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_14 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_6 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_22 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_15 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_20 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_13 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_29 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_30 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_27 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_28 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_31 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_26 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_25 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_12 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_23 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_21 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_24 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_11 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_8 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_5 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_19 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_18 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_34 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_33 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_32 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_35 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_16 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_37 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_38 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_0 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_40 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_1 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_39 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_9 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_7 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_36 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_41 = decodeString(encodeChars(""));
    private final static String DECODED_STRING_42 = decodeString(encodeChars(""));
    
    /**
     * XORs a one-character input with 119 and returns inputs of other lengths as their characters
     * unchanged.
     */
    private static char[] encodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length == 1) {
            c[0] = (char)(c[0]^(char)119);
        }
        return c;
    }
    
    /**
     * Each character is XORed with a key chosen by its index modulo 5 from 78, 110, 18, 16 and
     * 119; for example, index 9 gives 9 % 5 = 4, which takes the default key 119. XOR with the
     * same key twice restores a character, and the interned result lets equal strings share one
     * instance.
     */
    private static String decodeString(char[] c) {
        for(int i=0, l=c.length; i<l; i++) {
            char c1;
            switch(i%5) {
                case 0: c1=(char)78;
                break;
                case 1: c1=(char)110;
                break;
                case 2: c1=(char)18;
                break;
                case 3: c1=(char)16;
                break;
                default: c1=(char)119;
                break;
            }
            c[i] = (char)(c[i]^c1);
        }
        return new String(c).intern();
    }
}
