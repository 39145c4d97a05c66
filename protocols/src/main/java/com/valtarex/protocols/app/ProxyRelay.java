package com.valtarex.protocols.app;

import java.io.IOException;
import java.io.InputStream;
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
        // Daemon thread, so a relay still blocked on a read never keeps the JVM running after the
        // other threads end.
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            // copy closes the client itself when it finishes; this catch covers getOutputStream
            // failing before any copying starts.
            copy(client, client.input, client.clientSocket.getOutputStream());
        }
        catch (IOException e)
        {
            IPv6ProxyClient.closeClient(client);
        }
    }

    /*****************************************************************************
    * Copy the data of one side of a proxied connection to the other until the
    * first side closes, then close the connection.
    ****************************************************************************/
    static void copy(IPv6ProxyClient client, InputStream in, OutputStream out)
    {
        try
        {
            byte[] buffer = new byte[8192];
            // read blocks until data arrives, and -1 means the remote side has closed its end,
            // which ends the loop.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer))
            {
                out.write(buffer, 0, count);
                // Flushing after every chunk lets the local client see data at once rather than
                // when a buffer fills.
                out.flush();
            }
        }
        catch (IOException e)
        {
        }
        // Reached on end of stream and on any read or write error, so either side failing ends the
        // proxied connection.
        IPv6ProxyClient.closeClient(client);
    }
}
