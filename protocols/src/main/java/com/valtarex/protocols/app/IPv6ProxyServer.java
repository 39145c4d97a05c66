package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/******************************************************************************
* This class is the IPv6 proxy server used to transfer data between 
* a remote host and a local client. The server accepts an incoming socket 
* on the localhost and creates a proxy client thread to transfer data 
* between the localhost client and the remote host.
*****************************************************************************/
public class IPv6ProxyServer implements Runnable
{

    String host = "";
    int port = 0;
    int boundPort = 0;
    int timeout = 0;
    ServerSocket serverSocket = null;
    IPv6ProxyClient client = null;   
    private Thread thread = null;

    /******************************************************************************
    * Create an IPv6ProxyServer object to transfer data between a remote host and
    * a local client. The server listens for an incoming socket and creates an
    * IPv6ProxyClient thread for it.  
    * @param 'host' the remote host to be proxied
    * @param 'port' the remote host port to be proxied
    * @param 'timeout' the time in milliseconds the server will wait for an
    *                  incoming socket.
    *****************************************************************************/        
    public IPv6ProxyServer(String host,int port,int timeout)
    {
        Trace.logInfo(messages[14], messages[13] + host + messages[11] + port + messages[15] + timeout);
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        thread = new Thread(this, messages[12] + port);
        thread.start();
    }

    /****************************************************************************
    * Listen for an incoming socket and create a IPv6ProxyClient thread to transfer
    * data between the local client and the remote host. 
    ***************************************************************************/        
    public void run()
    {
        try
        {   
            boundPort = findFreePort(port);
            Trace.logInfo(messages[3], messages[5] + boundPort);
            serverSocket = new ServerSocket(boundPort, 50, InetAddress.getByName(null));
            serverSocket.setSoTimeout(timeout);
            synchronized(this)
            {
                notifyAll();
            }
            Socket socket = null;
            try
            {
                socket = serverSocket.accept();
                Trace.logInfo(messages[4], messages[8] + socket.getInetAddress().getHostAddress() + messages[7] + port);
                client = new IPv6ProxyClient(host, socket, port);
                client.start();
            } 
            catch (IOException e)
            {
                Trace.logError(messages[0], messages[1], e);
                boundPort = -1;
                if (socket != null)
                    socket.close();
                
            }
           
        } 
        catch (IOException e)
        {
            Trace.logError(messages[6], messages[2], e);
            boundPort = -1;
            e.printStackTrace();
        }
    }

    /******************************************************************************
    * Return whether the server thread is still set.
    *****************************************************************************/        
    public boolean isRunning(){return thread!=null;}

    /******************************************************************************
    * Return the bound port the server accepts incoming sockets. 
    * @return 'boundPort' the bound port the server listens for incoming sockets.
    *****************************************************************************/        
    public int getPort()
    {
        synchronized(this)
        {
            try
            {
                while (serverSocket == null && boundPort != -1) wait(100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        Trace.logInfo(messages[17], messages[16] + boundPort);
        return boundPort;
    }
    

    /******************************************************************************
    * Stop the server stop the client if connected and close the sockets and thread.
    *****************************************************************************/        
    public void stop()
    {
        try
        {
            if (serverSocket != null)
                serverSocket.close();
            
        }
        catch (IOException e)
        {
            Trace.logError(messages[10], messages[9], e);
            e.printStackTrace();
        }
        if (client != null)
            client.stopClient();
            
        Thread killThread = thread;
        thread = null;
        if (killThread != null)
        {
            killThread.interrupt();
        }
    }

    /************************************************************************
    * Find non-used port and return it.
    * @param 'beginPort' initial port number to start searching
    * @return 'newPort' available port searched.
    ***********************************************************************/        
    private int findFreePort(int beginPort)
    {
        boolean inUse=true;
        int newPort = beginPort;
        while (inUse)
        {
            inUse=false;
            try
            {
                ServerSocket test = new ServerSocket(newPort);
                test.close();
            } 
            catch (IOException e)
            {
                newPort++;
                inUse=true;
            }
        }
        return newPort;
    }
        
	private static char[] toXorChars(String tainted)
	{
		char[] retval = tainted.toCharArray();
		if (retval.length == 1)
		{
			retval[0]^=(char)17;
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
	        	arr[i]^=(char)122;
	        	break;
	        case 1:
	        	arr[i]^=(char)63;
	        	break;
	        case 2:
	        	arr[i]^=(char)19;
	        	break;
	        case 3:
	        	arr[i]^=(char)108;
	        	break;
	        default:
	        	arr[i]^=(char)17;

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
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")),
              xorDecode(toXorChars("")), 
              xorDecode(toXorChars("")),
              xorDecode(toXorChars(""))};
    
    
}
