/*
 * Coordinates SNMP request and response traffic. The constructor opens one DatagramSocket,
 * publishes it through ThreadSnmpService, and starts a RequestSender, a ResponseReceiver and this
 * thread, all as low-priority daemon threads. request registers a caller's request in
 * pendingRequests, queues it with the sender and waits on the request's monitor. This thread takes
 * each GetResponse from the receiver, finds the pending request with the same id, stores the
 * response and wakes the waiter. Unanswered requests are resent up to their retry count and then
 * marked TIMEOUT.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.net.DatagramSocket;
import java.net.SocketException;

class SnmpDispatcher extends ThreadContinuous
{

    /**
     * Requests whose callers are waiting for a reply; request adds and removes entries, and
     * dispatchResponse scans it while holding its monitor.
     */
    BlockingQueue pendingRequests;

    RequestSender sender;

    ResponseReceiver receiver;

    private static final String messages[] = {decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars(""))};

    private SnmpDispatcher() throws SocketException
    {
        super(0L);
        // The socket must be published before the sender and receiver start, because both fetch it
        // from ThreadSnmpService on their first pass.
        ThreadSnmpService.setSocket(new DatagramSocket());
        pendingRequests = new BlockingQueue();
        sender = new RequestSender();
        sender.setPriority(Thread.MIN_PRIORITY);
        // Daemon threads do not keep the JVM alive on their own.
        sender.setDaemon(true);
        sender.setName(messages[2]);
        sender.start();
        receiver = new ResponseReceiver();
        receiver.setPriority(Thread.MIN_PRIORITY);
        receiver.setDaemon(true);
        receiver.setName(messages[0]);
        receiver.start();
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
        setName(messages[1]);
        // This thread starts only after receiver is assigned, because performTask reads that field
        // on its first pass.
        start();
        Trace.logInfo(messages[4], messages[3]);
    }

    protected void performTask()
    {
        try
        {
            Assert.isNotEventDispatchThread();
            // Waits up to the service timeout for a reply; ExceptionNoValue means none arrived in
            // that time and the pass ends quietly.
            GetResponse response = receiver.remove();
            Trace.logInfo(messages[28], messages[30] + response.getRequestId() + messages[27]);
            dispatchResponse(response);
        }
        catch (ExceptionNoValue e)
        {
        }
        catch (InterruptedException e)
        {
            Trace.logError(messages[29], messages[26]);
        }
    }

    private void dispatchResponse(GetResponse response)
    {
        // If abortFlag is set, the scan stops after the first entry whose id does not match.
        boolean flag = AbstractMibAccess.abortFlag;
        synchronized (pendingRequests)
        {
            // Linear search by request id, where the first match wins. A reply with no match is
            // dropped, for example one arriving after its request timed out and was removed.
            for (int i = 0; i < pendingRequests.size(); i++)
            {
                SnmpRequest request = (SnmpRequest)pendingRequests.elementAt(i);
                if (request.getRequestId() == response.getRequestId())
                {
                    synchronized (request)
                    {
                        // setResponse runs before notify, so the woken caller sees
                        // isResponseAvailable return true. notify must be called while holding the
                        // request's monitor, which request() waits on.
                        request.setResponse(response);
                        request.notify();
                    }
                    break;
                }
                if (flag)
                    break;
            }
        }
    }

    /**
     * Returns true once a response has been stored. It returns false after all attempts fail or
     * the thread is interrupted, and it sets the error status to TIMEOUT. Attempts are 1 +
     * getRetries(): with retries 2, sends happen at i = 0, 1 and 2, and the check 2 < 2 then ends
     * the loop.
     */
    public boolean request(SnmpRequest request)
    {
        Assert.isNotEventDispatchThread();
        // Registered before the first send, so even a very fast reply can be matched.
        pendingRequests.add(request);
        int i = 0;
        do
        {
            if (i > 0)
                Trace.logInfo(messages[13], messages[14] + request.getRequestId() + messages[18] + i);
            sender.addRequest(request);
            try
            {
                synchronized (request)
                {
                    Trace.logInfo(messages[20], messages[23] + request.getRequestId());
                    // wait releases the monitor and returns on notify or after getTimeout() ms; a
                    // timeout of 0 waits until notified. A reply stored before this wait began is
                    // still caught by the check below.
                    request.wait(request.getTimeout());
                    if (request.isResponseAvailable())
                    {
                        pendingRequests.removeElement(request);
                        Trace.logInfo(messages[24], messages[19] + request.getRequestId() + messages[7] + request.getErrorStatus() + messages[10] + request.getErrorIndex());
                        return true;
                    }
                    Trace.logInfo(messages[8], messages[5] + request.getRequestId() + messages[17]);
                }
            }
            catch (InterruptedException e)
            {
                Trace.logError(messages[11], messages[15]);
                // the caller cancels the request: keep its interrupt and send no more
                Thread.currentThread().interrupt();
                // Leaving the loop still goes through the removal and TIMEOUT marking below.
                break;
            }
            catch (IllegalArgumentException e)
            {
                // wait throws this for a negative timeout; the attempt then counts as failed and
                // the loop moves on.
                Trace.logError(messages[9], messages[12]);
            }
            catch (IllegalMonitorStateException e)
            {
                Trace.logError(messages[22], messages[21]);
            }
        } while (i++ < request.getRetries());
        // Removed before being marked TIMEOUT, so a late reply no longer matches anything in
        // dispatchResponse.
        pendingRequests.removeElement(request);
        Trace.logError(messages[16], messages[6] + request.getRequestId() + messages[25]);
        request.setErrorStatus(SnmpErrorStatus.TIMEOUT);
        return false;
    }

    protected void cleanup()
    {
        try
        {
            Assert.isNotEventDispatchThread();
            Trace.logInfo(messages[34], messages[33]);
            Trace.logInfo(messages[31], messages[35]);
            // The sender stops first, so nothing more is sent. Closing the socket then makes the
            // receiver's blocking receive throw, so it can stop within its wait limit. Any
            // exception during shutdown is ignored.
            sender.stopThreadAndWait(8000L);
            Trace.logInfo(messages[37], messages[36]);
            ThreadSnmpService.getSocket().close();
            Trace.logInfo(messages[38], messages[32]);
            receiver.stopThreadAndWait(1000L);
        }
        catch (Exception e)
        {
        }
    }

    SnmpDispatcher(SnmpAccessToken token) throws SocketException
    {
    	// Delegates to the private constructor, which does all setup.
    	this();
    }
    
    private static char[] toXorChars(String e)
	{
		// XORs the char with 3 only for one-character input; other input is returned unchanged.
		char[] chars = e.toCharArray();
	
		if (chars.length == 1)
			chars[0] ^= 3;
	
		return chars;
	}
	
	// Reverses the XOR obfuscation of the message strings
	private static String decode(char[] e)
	{
		// Each char is XORed in place with a key picked by position modulo 5, in the cycle 23, 23,
		// 118, 14, 3.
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
				b = c ^ 23;
				break;
			case 1:
				b = c ^ 23;
				break;
			case 2:
				b = c ^ 118;
				break;
			case 3:
				b = c ^ 14;
				break;
			default:
				b = c ^ 3;
			}
			buffer[k] = (char) b;
		}
	
		// Interned, so equal texts share one String instance.
		return new String(chars).intern();
	}
}
