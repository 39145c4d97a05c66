package com.valtarex.protocols.app;

import java.io.IOException;

/*******************************************************************************
* This thread of an IPv6 proxy client copies the data from the local client to
* the remote host, and ends the proxied connection when the local client
* closes its side.
******************************************************************************/
class ProxyForwarder extends Thread
{
    private final IPv6ProxyClient client;

    ProxyForwarder(IPv6ProxyClient client)
    {
        this.client = client;
        // A daemon thread, so a blocked copy does not keep the JVM alive.
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            // Copies from the local socket into the remote stream. output is set by run before
            // this thread starts.
            ProxyRelay.copy(client, client.clientSocket.getInputStream(), client.output);
        }
        catch (IOException e)
        {
            // Closes both sockets, which also ends the copy in the other direction.
            IPv6ProxyClient.closeClient(client);
        }
    }
}
