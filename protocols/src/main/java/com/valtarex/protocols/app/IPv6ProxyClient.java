package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/*******************************************************************************
* This class is a thread of the IPv6 proxy server used to handle
* proxy data transferring between a remote host and a local client.
******************************************************************************/
public class IPv6ProxyClient extends Thread
{
    Socket clientSocket = null;
    Socket remoteSocket = null;
    DataInputStream input = null;  
    DataOutputStream output = null;
    int port = 4122;
    boolean stopped = false;
    String host = "";
    
    /*****************************************************************************
    * Create an IPv6ProxyClient object and set the remote host and local socket.
    * @param 'host' the remote host name the client connects to.
    * @param 'socket' the socket connected to the localhost.
    * @param 'port' the remote host port the client connects to.
    ****************************************************************************/        
    public IPv6ProxyClient(String host, Socket socket, int port)
    {
        Trace.logInfo(messages[3], messages[4] + host + messages[6] + socket + messages[5] + port);
        this.host = host;
        clientSocket=socket;
        this.port = port;
    }

    /*****************************************************************************
    * Close the sockets connected to the remote host and the local host.
    ****************************************************************************/        
    private void closeSockets()
    {
        try
        {
            clientSocket.close();
            if (remoteSocket != null)
                remoteSocket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /*****************************************************************************
    * Stop the proxy client and close the sockets.
    ****************************************************************************/        
    public void stopClient()
    {
        closeSockets();
        stopped = true;
    }

    /*****************************************************************************
    * Connect to the remote host and start the relay threads that transfer
    * data between the remote host and the local client.
    ****************************************************************************/        
    public void run()
    {
        try
        {   
            Trace.logInfo(messages[1], messages[0] + host + messages[2] + port);
            remoteSocket = new Socket(host, port);            
            input= new DataInputStream(remoteSocket.getInputStream());
            output = new DataOutputStream(remoteSocket.getOutputStream());
            new ProxyRelay(this).start();
            new ProxyForwarder(this).start();
        } 
        catch (UnknownHostException e) 
        {
            System.err.println(e);
            closeSockets();
        } 
        catch (IOException e) 
        {
            System.err.println(e);
            closeSockets();
        }           
    }    


    /*****************************************************************************
    * Close the sockets of the given proxy client.
    * @param 'client' IPv6ProxyClient instance whose sockets are closed.
    ****************************************************************************/        
    static void closeClient(IPv6ProxyClient client)
    {
        client.closeSockets();
    }
    
	private static char[] toXorChars(String tainted)
	{
		char[] retval = tainted.toCharArray();
		if (retval.length == 1)
		{
			retval[0]^=(char)99;
		}
		return retval;
	}
    
	private static String xorDecode(char[] arr)
	{
		for (int i=0,len=arr.length; i < len; ++i)
	    {
	        switch (i%5)
	        {
	        case 0:
	        	arr[i]^=(char)93;
	        	break;
	        case 1:
	        	arr[i]^=(char)70;
	        	break;
	        case 2:
	        	arr[i]^=(char)109;
	        	break;
	        case 3:
	        	arr[i]^=(char)51;
	        	break;
	        default:
	        	arr[i]^=(char)99;

	        }
	    }
	    return (new String(arr)).intern();
	}
    
    private static final String[] messages = new String[]{xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars(""))};
    
    
}
