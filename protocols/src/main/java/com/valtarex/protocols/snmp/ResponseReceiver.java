/*
 * Runs a worker that reads one UDP datagram per pass from the socket shared through
 * ThreadSnmpService. It decodes the datagram as an SNMP message whose PDU must be tagged
 * GET_RESPONSE, then queues a GetResponse for SnmpDispatcher, which takes it through remove.
 * Decoding walks version, community and PDU by position, then the PDU's request id, error status,
 * error index and varbind list, so a message with a different layout is only logged and discarded.
 * No matching to requests happens here: the request id travels inside the GetResponse.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

class ResponseReceiver extends ThreadContinuous
{

    /**
     * Handoff queue from performTask, the producer, to remove, the consumer.
     */
    BlockingQueue responses = new BlockingQueue();

    private static final String messages[] = {decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars(""))};

    ResponseReceiver()
    {
        super(0L);
        Trace.logInfo(messages[5], messages[4]);
    }

    /**
     * Blocks up to ThreadSnmpService.getTimeout(). An ExceptionInvalidArgument from the queue is
     * logged and turned into ExceptionNoValue, so callers handle a single exception for the
     * no-response case.
     */
    public GetResponse remove() throws InterruptedException, ExceptionNoValue
    {
        try
        {
            return (GetResponse)responses.remove(ThreadSnmpService.getTimeout());
        }
        catch (ExceptionInvalidArgument e)
        {
            Trace.logError(messages[0], messages[1] + e.getMessage());
            throw new ExceptionNoValue();
        }
    }

    protected void performTask()
    {
        // Read once per pass: if set, the varbind loop stops after the first binding.
        boolean flag = AbstractMibAccess.abortFlag;
        try
        {
            Assert.isNotEventDispatchThread();
            // 8192 bytes is the largest datagram kept; receive discards any bytes beyond the
            // buffer.
            byte buffer[] = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buffer, 8192);
            // Blocks until a datagram arrives. When SnmpDispatcher.cleanup closes the socket,
            // receive throws a SocketException, which the IOException handler logs.
            ThreadSnmpService.getSocket().receive(packet);
            Trace.logInfo(messages[16], messages[15]);
            // getData returns the whole 8192-byte buffer, not just packet.getLength() bytes, so
            // parsing stops on the encoded length, not on the packet length.
            byte data[] = packet.getData();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            // The outer element must be a SEQUENCE; anything else is logged and dropped.
            if (AsnObject.decodeTag(input) != AsnSequence.SEQUENCE)
            {
                Trace.logError(messages[7], messages[11]);
                return;
            }
            int length = AsnObject.decodeLength(input);
            AsnSequence message = new AsnSequence();
            message.decodeValue(input, length);
            AsnInteger32 version = (AsnInteger32)message.asnobjectAt(0, AsnInteger32.INTEGER);
            AsnOctetString community = (AsnOctetString)message.asnobjectAt(1, AsnOctetString.OCTET_STRING);
            // Only a PDU tagged GET_RESPONSE is accepted at index 2.
            AsnSequence pdu = (AsnSequence)message.asnobjectAt(2, AsnSequence.GET_RESPONSE);
            AsnInteger32 requestId = (AsnInteger32)pdu.asnobjectAt(0, AsnInteger32.INTEGER);
            AsnInteger32 errorStatus = (AsnInteger32)pdu.asnobjectAt(1, AsnInteger32.INTEGER);
            AsnInteger32 errorIndex = (AsnInteger32)pdu.asnobjectAt(2, AsnInteger32.INTEGER);
            AsnSequence varBinds = (AsnSequence)pdu.asnobjectAt(3, AsnSequence.SEQUENCE);
            VarBindList varBindList = new VarBindList();
            for (int j = 0; j < varBinds.size(); j++)
            {
                AsnSequence varBind = (AsnSequence)varBinds.asnobjectAt(j, AsnSequence.SEQUENCE);
                AsnObjectIdentifier oid = (AsnObjectIdentifier)varBind.asnobjectAt(0, AsnObjectIdentifier.OBJECT_IDENTIFIER);
                // The value is read with tag argument 0, unlike the fixed tags above, since a
                // binding's value can be of several ASN.1 types.
                AsnObject value = varBind.asnobjectAt(1, 0);
                varBindList.addVarBind(new VarBind(oid, value));
                if (flag)
                    break;
            }

            // Error status and index are copied as they arrive, so a nonzero status still produces
            // a queued response for the caller to check.
            GetResponse response = new GetResponse(varBindList, requestId.getIntegerValue(), errorStatus.getIntegerValue(), errorIndex.getIntegerValue());
            Trace.logInfo(messages[8], messages[17] + response.getRequestId() +  messages[9]);
            // Queued in arrival order; a response whose id matches no pending request is still
            // queued and later passed over by SnmpDispatcher.dispatchResponse.
            responses.add(response);
        }
        catch (ExceptionSnmpInvalidMessage e)
        {
            Trace.logError(messages[6], messages[13] + e.getMessage());
        }
        catch (NoSuchElementException e)
        {
            // Every handler here only logs. The datagram is discarded, and any request waiting for
            // it keeps waiting until its own timeout.
            Trace.logError(messages[12], messages[18] + e.getMessage());
        }
        catch (IOException e)
        {
            Trace.logError(messages[14], messages[19] + e.getMessage());
        }
        catch (Exception e)
        {
            Trace.logError(messages[20], messages[10] + e.getMessage());
        }
    }

    /**
     * Only logs on shutdown, and any exception is ignored.
     */
    protected void cleanup()
    {
        try
        {
            Trace.logInfo(messages[2], messages[3]);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * XORs the char with 59 only for one-character input; other input is returned unchanged.
     */
    private static char[] toXorChars(String e)
	{
		char[] chars = e.toCharArray();
	
		if (chars.length == 1)
			chars[0] ^= 59;
	
		return chars;
	}
	
	// Reverses the XOR obfuscation of the message strings
	private static String decode(char[] e)
	{
		// Each char is XORed in place with a key picked by position modulo 5, in the cycle 66,
		// 115, 118, 28, 59.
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
				b = c ^ 66;
				break;
			case 1:
				b = c ^ 115;
				break;
			case 2:
				b = c ^ 118;
				break;
			case 3:
				b = c ^ 28;
				break;
			default:
				b = c ^ 59;
			}
			buffer[k] = (char) b;
		}
	
		// Interned, so equal texts share one String instance.
		return new String(chars).intern();
	}
}
