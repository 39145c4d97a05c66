/*
 * Runs a worker thread that takes queued SnmpRequest objects and builds each one's SNMP message as
 * nested ASN.1 objects. It encodes the message to bytes and sends it as one UDP datagram to port
 * 161 at the request's address, over the socket shared through ThreadSnmpService. addRequest is
 * the producer side and performTask is the consumer, handling at most one request per call.
 * Encoding and send errors are logged and the request is dropped here, with no retry in this
 * class.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

class RequestSender extends ThreadContinuous
{

    /**
     * Handoff queue from addRequest to performTask; each element is an SnmpRequest and is taken
     * out once per send.
     */
    BlockingQueue pendingRequests;

    /**
     * Trace texts looked up by index; each log call passes two entries, so reordering the array
     * changes what every log call prints.
     */
    private static final String messages[] = {decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars(""))};

    RequestSender()
    {
        super(0L);
        pendingRequests = new BlockingQueue();
        Trace.logInfo(messages[1], messages[0]);
    }

    /**
     * Only queues the request, and the datagram goes out later on this thread.
     * SnmpDispatcher.request calls this again on every retry, so each retry queues the same
     * request again and sends a fresh datagram with the same request id.
     */
    public synchronized void addRequest(SnmpRequest request)
    {
        Trace.logInfo(messages[4], messages[3] + request.getRequestId() + messages[2]);
        pendingRequests.add(request);
    }

    protected void performTask()
    {
        // Read once per pass: if set, the varbind loop below stops after the first binding.
        boolean flag = AbstractMibAccess.abortFlag;
        try
        {
            Assert.isNotEventDispatchThread();
            // Waits up to ThreadSnmpService.getTimeout() for a request. An ExceptionNoValue from
            // here or later ends the pass through the empty handler below, with nothing logged.
            SnmpRequest request = (SnmpRequest)pendingRequests.remove(ThreadSnmpService.getTimeout());
            Trace.logInfo(messages[21], messages[10] + request.getRequestId() + messages[14]);
            // SNMPv1 message layout: version 0, community string, then the PDU.
            AsnSequence snmpmessage = new AsnSequence();
            snmpmessage.add(new AsnInteger32(0));
            snmpmessage.add(new AsnOctetString(request.getCommunity()));
            // The PDU tag comes from the request type, so one builder serves every request type.
            AsnSequence pdu = new AsnSequence(request.getRequestType());
            pdu.add(new AsnInteger32(request.getRequestId()));
            // Error status and error index are always 0 in an outgoing request.
            pdu.add(new AsnInteger32(0));
            pdu.add(new AsnInteger32(0));
            snmpmessage.add(pdu);
            AsnSequence varBinds = new AsnSequence();
            pdu.add(varBinds);
            VarBindList varbindlist = request.getVarBindList();
            for (int i = 0; i < varbindlist.size(); i++)
            {
                // Each binding is a two-element sequence: the OID first, then the value object.
                AsnSequence varBindPair = new AsnSequence();
                varBinds.add(varBindPair);
                VarBind varbind = varbindlist.varbindAt(i);
                varBindPair.add(varbind.getOidName());
                Trace.logInfo(messages[20], messages[17] + request.getRequestId() + messages[23] + varbind.getOidName().getStringValue());
                varBindPair.add(varbind.getAsnObject());
                if (flag)
                    break;
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            // BER form is tag, then the length of the value field, then the value; the length is
            // taken after every binding is added, because it covers the whole tree.
            snmpmessage.encodeTag(output);
            AsnSequence.encodeLength(output, snmpmessage.getSizeOfValueField());
            snmpmessage.encodeValue(output);
            byte bytes[] = byteStream.toByteArray();
            // The agent's reply comes back to this same socket, where ResponseReceiver reads it.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, request.getAddress(), 161);
            Trace.logInfo(messages[7], messages[19] + request.getRequestId());
            ThreadSnmpService.getSocket().send(packet);
        }
        catch (ExceptionNoValue e) {}
        catch (IOException e)
        {
            Trace.logError(messages[22], messages[16] + e.getMessage());
        }
        catch (ExceptionSnmpInvalidMessage e)
        {
            Trace.logError(messages[15], messages[24] + e.getMessage());
        }
        catch (ExceptionInvalidIndex e)
        {
            Trace.logError(messages[13], messages[8] + e.getMessage());
        }
        catch (ExceptionInvalidArgument e)
        {
            Trace.logError(messages[11], messages[12] + e.getMessage());
        }
        catch (Exception e)
        {
            // The catch-all keeps any other failure from escaping performTask. The request is lost
            // here, and only the dispatcher's wait timeout notices.
            Trace.logError(messages[18], messages[9] + e.getMessage());
        }
    }

    /**
     * Only logs, and any exception is ignored; the shared socket is closed by
     * SnmpDispatcher.cleanup, not here.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logInfo(messages[6], messages[5]);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * XORs the char with 73 only when the input has exactly one character; empty or longer input
     * comes back unchanged in the new array from toCharArray.
     */
    private static char[] toXorChars(String e)
    {
        char[] chars = e.toCharArray();

        if (chars.length == 1)
            chars[0] ^= 73;

        return chars;
    }

    // Reverses the XOR obfuscation of the message strings
    private static String decode(char[] e)
    {
        // Each char is XORed in place with a key picked by its position modulo 5, in the cycle 79,
        // 88, 69, 121, 73.
        char[] chars = e;
        for (int i = 0, j = chars.length; i < j; i++)
        {
            char[] buffer = chars;
            int k = i;
            char c = buffer[k];
            int b;
            switch (i % 5)
            {
                case 0:
                    b = c ^ 79;
                    break;
                case 1:
                    b = c ^ 88;
                    break;
                case 2:
                    b = c ^ 69;
                    break;
                case 3:
                    b = c ^ 121;
                    break;
                default:
                    b = c ^ 73;
            }
            buffer[k] = (char) b;
        }

        // Interning returns the pooled instance, so equal texts share one String.
        return new String(chars).intern();
    }
}
