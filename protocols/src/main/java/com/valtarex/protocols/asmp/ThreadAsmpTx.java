package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A continuous thread that reads requests off the <code>requests</code> queue,
 * transforms them to wire-protocol byte arrays, and writes them to the session's
 * output stream.
 * <p>
 * If an IOException occurs during the attempt to write to this stream, then the
 * reference to the stream is set to <code>null</code>, and the
 * <code>writable</code> flag is set to false;
 */
public class ThreadAsmpTx extends ThreadContinuous
{
    /**
     * Creates the transmit thread.
     * @param name The name to give to the <code>ThreadAsmpTx</code> object.
     * @param output An OutputStream to give to the <code>ThreadAsmpTx</code> object. 
     */
    ThreadAsmpTx(String name, OutputStream output)
    {
        // run the task every five milliseconds
        super(5L);
        Trace.logFine(strings[10], strings[8]);
        setName(strings[9] + name + "");

        this.output = output;
    }

    /**
     * Add the presented <code>AsmpRequest</code> object to the tail
     * of the serial request queue <code>requests</code>.  If this thread's
     * <code>writable</code> flag is not set, the request is rejected.
     * @param request The <code>AsmpRequest</code> object to add to the queue.
     * @throws IOException Indicates failure to add the presented request, either
     *         because the transmit thread is unable to write to the stream, or
     *         because the underlying operation of adding to the queue failed.
     * 
     * @see com.valtarex.lib.util.BlockingQueue
     */
    void enqueue(AsmpRequest request) throws IOException
    {
        // reject any request if our stream is not writeable
        if (!writable)
        {
            throw new IOException();
        }

        // add the request to the tail of the queue
        requests.add(request);
    }

    /**
     * Removes the element at the head of <code>requests</code>, and transforms
     * it into a byte array of a particular wire protocol format.  Once this
     * is accomplished, the byte array gets written to the internal
     * <code>output</code> stream.  If an IOException occurs, the stream is
     * dropped and no further requests are accepted.
     */
    protected void performTask()
    {
        try
        {
            try
            {
                // get the next request, waiting up to one second
                AsmpRequest request = (AsmpRequest) requests.remove(1000L);

                // buffer all of this request's information into our packet
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(stream);

                // packet header
                dataStream.writeByte(Asmp.SOH);
                dataStream.writeBytes(strings[2]);

                // sequence number and command id follow
                dataStream.writeShort(request.getSequence());
                dataStream.writeByte(request.getCommandID());

                // data length and the data itself
                byte[] data = request.getData();
                dataStream.writeInt(data.length);
                dataStream.write(data);

                // last byte is always the same
                dataStream.writeByte(Asmp.TERMINATOR);

                // get the resulting array of bytes and write it
                byte[] bytes = stream.toByteArray();

                // log the request data
                AsnOctetString string = new AsnOctetString(data);
                Trace.logFine(strings[4], strings[3] + string.getStringValue());
                // a stream dropped after an earlier failure takes no more requests
                if (output == null)
                {
                    throw new IOException();
                }
                output.write(bytes);
                output.flush();
            }
            catch (ExceptionInvalidArgument e)
            {
                Trace.logError(strings[5], e.getMessage());
            }
            catch (ExceptionNoValue e)
            {
            }
        }
        catch (IOException e)
        {
            // if we cannot write to the stream, then stop accepting requests
            Trace.logError(strings[0], strings[1] + e.getMessage());
            output = null;
            writable = false;
        }
    }

    /**
     * Upon cleanup, only logs.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logFine(strings[7], strings[6]);
        }
        catch (Exception e)
        {
        }
    }

    // the serialized requests from the client application
    private BlockingQueue requests = new BlockingQueue();

    // indicated whether or not the output stream is writable
    private boolean writable = true;

    // Streams used for transport.
    private OutputStream output = null;

    private static char[] toXorChars(String str)
    {
        char[] tmp = str.toCharArray();
        if (tmp.length == 1)
        {
            tmp[0] ^= 0x56;
        }
        return tmp;
    }

    private static String xorDecode(char[] str)
    {
        for (int i = 0, len = str.length; i < len; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 86;
                    break;
            }
            str[i] = (char) (str[i] ^ key);
        }
        return new String(str).intern();
    }

    private static final String[] strings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
}
