package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;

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
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            InputStream in = client.clientSocket.getInputStream();
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer))
            {
                client.output.write(buffer, 0, count);
                client.output.flush();
            }
        }
        catch (IOException e)
        {
        }
        IPv6ProxyClient.closeClient(client);
    }
}
