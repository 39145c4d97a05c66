/*
 * Reads framed messages from a session's DataInputStream, one frame per performTask call, and
 * queues each valid frame as an AsmpRequest that a consumer takes with nextRequest. A frame is a
 * start byte, a signature field, an unsigned 16-bit sequence, a one-byte command id, a 32-bit
 * record length, the record bytes and a terminator. A mismatch in any checked field discards what
 * was read and returns. Any exception reports a lost connection to the session. Outside a
 * backward-compatible SSL session that is not yet set up, it also clears the stream, marks the
 * reader disconnected and stops the thread.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;
import java.util.ResourceBundle;

public class ThreadAsmpRx extends ThreadContinuous {
    /**
     * Passed to the ThreadContinuous constructor as its sleep time.
     */
    public static final long MSGLOOP_SLEEP_TIME = 5;
    private int bufferCount = 0;
    /**
     * Handoff between performTask, the only code that adds, and nextRequest, which removes.
     */
    private BlockingQueue requestQueue = new BlockingQueue();
    private DataInputStream input = null;
    private boolean connected = false;
    private ThreadAsmpSession session = null;

    static ResourceBundle bundle;

    /**
     * Package-private; the session's target address names the thread and the session is told of
     * failures; connected starts true.
     */
    ThreadAsmpRx(ThreadAsmpSession session, DataInputStream input) {

        super(MSGLOOP_SLEEP_TIME);

        Trace.logFine(strings[40], strings[42]);

        this.setName(strings[41] + session.getTargetAddress().toString() + "");

        this.input = input;
        this.session = session;
        this.connected = true;
    }

    AsmpRequest nextRequest() throws ExceptionNoValue {

        AsmpRequest request = null;
        try {
            // The cast holds because performTask only ever adds AsmpRequest objects;
            // ExceptionInvalidArgument from the queue is logged and rethrown as ExceptionNoValue,
            // so callers see one exception type.
            request = (AsmpRequest) requestQueue.remove(1000L);
        } catch (ExceptionInvalidArgument e) {
            Trace.logError(strings[45], e.getMessage(), e);
            throw new ExceptionNoValue();
        }
        return request;
    }

    protected void performTask() {
        try {
            byte msgHeader = 0x0;
            String protocolType = null;
            int sequence = 0;
            int commandId = 0;
            int recordLength = 0; // [variable length]
            byte endByte = 0x0;

            Trace.logFine(strings[19], strings[29]);

            // A byte other than SOH is dropped without logging, so the next call starts at the
            // byte after it.
            msgHeader = input.readByte();

            if (msgHeader != Asmp.SOH) {
                return;
            }
            
            Trace.logFine(strings[38], strings[31]);

            Trace.logFine(strings[11], strings[9]);

            // read protocol type
            byte[] type = new byte[Asmp.SIGNATURE_FIELD_LENGTH];
            // readFully throws EOFException if the stream ends before the whole field arrives,
            // which lands in the catch below.
            input.readFully(type, 0, Asmp.SIGNATURE_FIELD_LENGTH);

            // Converted with the platform default charset and compared ignoring case, so a
            // signature in any letter case is accepted.
            protocolType = new String(type);

            Trace.logFine(strings[14], strings[0] + protocolType);

            if (!protocolType.equalsIgnoreCase(strings[16])) {
                Trace.logError(strings[6], strings[7]);
                return;
            }
            
            Trace.logFine(strings[34], strings[28]);

            // read sequence number
            sequence = input.readUnsignedShort();

            Trace.logFine(strings[18], strings[39] + sequence);

            Trace.logFine(strings[25], strings[10]);

            // read command id
            commandId = input.readUnsignedByte();

            Trace.logFine(strings[30], strings[4] + commandId);

            Trace.logFine(strings[21], strings[5]);

            // read record length
            recordLength = input.readInt();

            Trace.logFine(strings[1], strings[36] + recordLength);

            // readInt is signed big-endian, so bytes 0x80 00 00 00 give -2147483648; rejecting
            // negatives and anything over Asmp.MAX_SIZE keeps the allocation below non-negative
            // and bounded.
            if (recordLength > Asmp.MAX_SIZE || recordLength < 0) {
                Trace.logError(strings[15], strings[37]);
                return;
            }

            Trace.logFine(strings[2], strings[32]);

            // read record data
            byte[] data = new byte[recordLength];
            // Exactly recordLength bytes are read, so the terminator check below is what catches a
            // length that disagrees with the real payload.
            input.readFully(data, 0, recordLength);

            Trace.logFine(strings[33], strings[27]);

            Trace.logFine(strings[26], strings[23]);

            // read ending byte
            endByte = input.readByte();

            // A bad terminator drops the whole frame, data included, and nothing is queued.
            if (endByte != Asmp.TERMINATOR) {
                Trace.logError(strings[24], strings[17] + endByte);
                return;
            }

            Trace.logFine(strings[8], strings[22]);
            
            // The request carries the raw record bytes together with the command id and sequence
            // read above.
            AsmpRequest request = new AsmpRequest(data, commandId, sequence);

            // Built only so the payload can be logged as a string; it is not queued.
            AsnOctetString octetString = new AsnOctetString(data);

            Trace.logFine(strings[35], strings[12] + octetString.getStringValue());

            requestQueue.add(request);
        } catch (Exception e) {
            // Any failure lands here, including end of stream or a read error.
            Trace.logFine(strings[13], strings[20] + e.getMessage());

            // The session is told the connection is lost even in the SSL case below that keeps the
            // thread running.
            session.notifyObserverConnectionLost(bundle.getString(strings[3]));

            // a backward compatible SSL session that is not set up yet keeps running
            if (session.isSslConnection() && session.isBackwardCompatible()
                            && !session.isSessionSetupComplete()) {
                // Returning here leaves input and connected untouched, so the next call reads from
                // the same stream again.
                return;
            }

            input = null;
            connected = false;
            // input is cleared and connected set false before stopping, so isConnected reports
            // false from then on.
            stopThread();
        }
    }

    /**
     * Only logs; any exception from logging is swallowed so cleanup never throws.
     */
    protected void cleanup() {
        try {
            Trace.logFine(strings[43], strings[44]);
        } catch (Exception e) {
            // hide exceptions here
        }
    }

    /**
     * True from construction until a read failure outside the SSL case.
     */
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Each entry is decoded once at class initialisation; the methods above pick entries by fixed
     * index for their trace calls.
     */
    private static final String strings[] = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            };
    
    /**
     * A one-character input has its char XORed with 0x15 before decode applies the positional key;
     * longer inputs are unchanged.
     */
    private static char[] toChars(final String encode) {
		char[] chars = encode.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x15;
		return chars;
	}
    
    /**
     * Works on the given array in place and returns the interned result.
     */
    private static String decode(final char stuff[])
    {
        
        @SuppressWarnings("hiding")
        int MAX = stuff.length;

        for(int i=0; MAX>i; i++)
            stuff[i] ^= pepper(i);

        return new String(stuff).intern();
    }
    
    /**
     * Keys cycle with period five, so position 7 uses the same key as position 2.
     */
    private static int pepper(final int pos)
    {
        int key=0;
        switch(pos%5)
        {
            case 0: key=0x2b; break;
            case 1: key=0x2f; break;
            case 2: key=0x69; break;
            case 3: key=0x1a; break;
            default: key=0x15; break;
        }
        return key;
    }
    
    /**
     * Runs after the strings table is filled, with a bundle name passed through the same decode;
     * performTask looks up its connection-lost message here.
     */
    static
    {
        bundle = ResourceBundle.getBundle(decode(toChars("")));
    }
    
}
