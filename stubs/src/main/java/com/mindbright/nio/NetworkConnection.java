/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.nio;

import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection to a host.
 */
public class NetworkConnection
{
    private final Socket socket;

    private NetworkConnection(Socket socket)
    {
        this.socket = socket;
    }

    public static NetworkConnection open(String host, int port) throws IOException
    {
        return new NetworkConnection(new Socket(host, port));
    }

    public Socket getSocket()
    {
        return socket;
    }
}
