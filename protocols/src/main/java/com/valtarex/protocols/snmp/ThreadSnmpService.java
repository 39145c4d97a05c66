package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The SNMP service of the process: one UDP socket and one dispatcher, whose
 * sender and receiver threads share the socket.
 */
public class ThreadSnmpService
{
    // how long the service threads wait for work before they look again, in milliseconds
    private static final long TIMEOUT = 1000L;

    /**
     * Null until setSocket is called.
     */
    private static DatagramSocket socket = null;
    private static SnmpDispatcher dispatcher = null;

    private ThreadSnmpService()
    {
    }

    /**
     * Starts the dispatcher and its threads, once.
     */
    public static synchronized void startup() throws SocketException
    {
        // Repeat calls keep the first dispatcher, and the lock makes concurrent callers share one.
        if (dispatcher == null)
            dispatcher = new SnmpDispatcher((SnmpAccessToken)null);
    }

    static synchronized SnmpDispatcher getDispatcher() throws SocketException
    {
        // Starts the service on first use, so callers need not call startup first.
        startup();
        return dispatcher;
    }

    static DatagramSocket getSocket()
    {
        return socket;
    }

    static void setSocket(DatagramSocket datagramSocket)
    {
        socket = datagramSocket;
    }

    static long getTimeout()
    {
        return TIMEOUT;
    }
}
