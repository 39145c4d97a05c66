package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Periodically asks the target of the owning session for its status and
 * reports a lost connection to the session's observers.
 */
class KeepAliveThread extends ThreadContinuous
{
    /**
     * Constructor for the parent <code>ThreadAsmpSession</code> object to be
     * able to run <code>KeepAliveThread</code>.
     * @param session The parent <code>ThreadAsmpSession</code> object associated with
     *                the object.
     */
    KeepAliveThread(ThreadAsmpSession session)
    {
        // check for keep-alive status every sixty seconds
        super(60000L);
        this.session = session;
    }

    /**
     * Sends a status request to the target and checks the returned status.
     * A status of 0 or 256 keeps the session; any other status, a failed
     * request or an unreadable response reports the connection as lost.
     */
    protected void performTask()
    {
        try
        {
            try
            {
                // build the status request
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bytes);
                stream.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);
                stream.writeShort(2);
                stream.writeShort(60);
                stream.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
                stream.writeShort(2);
                stream.writeShort(120);
                stream.writeByte(Asmp.FIELD_TERM);
                byte[] data = bytes.toByteArray();

                // create a request out of that data
                AsmpRequest statusRequest = new AsmpRequest(data, Asmp.KEEP_ALIVE_REQUEST, ThreadAsmpSession.nextSequence(session));

                // send that request to ask the server for current status
                Trace.logFine(strings[0], strings[13]);
                if (ThreadAsmpSession.sendRequest(session, statusRequest, session.getIntProperty(strings[16], strings[24])) != 0)
                {
                    // if the request fails, the connection must be closed
                    Trace.logError(strings[17], strings[10]);
                    session.notifyObserverConnectionLost(ThreadAsmpSession.resources
                            .getString(strings[19]));
                    return;
                }

                // get the response of that request
                data = statusRequest.getData();
                if (data == null)
                {
                    // if there is no response, assume it was lost
                    Trace.logError(strings[20], strings[9]);
                    session.notifyObserverConnectionLost(ThreadAsmpSession.resources
                            .getString(strings[3]));
                    return;
                }

                // since status info exists, extract it
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                int status = AsmpErrorStatus.BAD_REPLY;
                int cmd;
                while (true)
                {
                    cmd = dataStream.readUnsignedByte();

                    // FIELD_TERM ends the list of values
                    if (cmd == Asmp.FIELD_TERM)
                        break;

                    if (cmd == Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS)
                    {
                        // skip the length, then read the status value
                        dataStream.readUnsignedShort();
                        status = dataStream.readUnsignedShort();
                        continue;
                    }

                    // skip any other value
                    dataStream.readFully(new byte[dataStream.readUnsignedShort()]);
                }
                Trace.logFine(strings[7], strings[21] + status);

                // see what we have stored as status...
                if (status == AsmpErrorStatus.NOERROR)
                {
                    Trace.logFine(strings[1], strings[8]);
                    return;
                }
                if (status == AsmpErrorStatus.INVALID_REQUEST)
                {
                    Trace.logFine(strings[12], strings[18]);
                    return;
                }

                // any other status closes this session
                Trace.logError(strings[23], strings[6]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.resources
                        .getString(strings[22]));
                return;
            }
            catch (IOException e)
            {
            }
        }
        catch (ExceptionRequestFailed e)
        {
            Trace.logError(strings[5], strings[15] + e.getMessage());
            session.notifyObserverConnectionLost(ThreadAsmpSession.resources
                    .getString(strings[11]));
            return;
        }

        // indicate that the connection was lost
        Trace.logError(strings[14], strings[4]);
        session.notifyObserverConnectionLost(ThreadAsmpSession.resources
                .getString(strings[2]));
    }

    // the session for which this object runs
    final ThreadAsmpSession session;

    private static char[] toXorChars(String str)
    {
        char[] tmp = str.toCharArray();
        if (tmp.length == 1)
        {
            tmp[0] ^= 0x30;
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
                    key = 4;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 48;
                    break;
            }
            str[i] = (char) (str[i] ^ key);
        }
        return new String(str).intern();
    }

    private static final String[] strings = { xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
}
