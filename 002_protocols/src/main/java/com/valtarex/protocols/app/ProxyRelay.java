package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.OutputStream;

/*******************************************************************************
* This thread of an IPv6 proxy client copies the data from the remote host to
* the local client, and ends the proxied connection when the remote host
* closes its side.
******************************************************************************/
class ProxyRelay extends Thread
{
    private final IPv6ProxyClient client;

    ProxyRelay(IPv6ProxyClient client)
    {
        this.client = client;
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            OutputStream out = client.clientSocket.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int count = client.input.read(buffer); count != -1; count = client.input.read(buffer))
            {
                out.write(buffer, 0, count);
                out.flush();
            }
        }
        catch (IOException e)
        {
        }
        IPv6ProxyClient.closeClient(client);
    }
}
