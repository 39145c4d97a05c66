/*
 * Serves one accepted client socket on its own thread. The constructor registers the connection
 * with the server and starts the thread, whose run upgrades the socket to TLS as the server side
 * with required client authentication and then passes requests from an Adsap2Session to the
 * server's request handler. The thread field is the shared stop signal: run continues only while
 * it refers to the running thread, and stopConnection clears it, closes the sockets and
 * deregisters the connection. Other threads read the activity time through getLastActivityTime.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SslClientConnection implements Runnable
{
  private SSLSocket sslSocket;
  private Socket socket;
  /**
   * stopConnection clears thread and run compares it by identity; lastActivityTime is read and
   * written only under this object's lock.
   */
  private Thread thread;private long lastActivityTime;
  
  final Adsap2Server server;
  
  public SslClientConnection(Adsap2Server server, Socket socket) { this.server = server;
    thread = null;
    lastActivityTime = System.currentTimeMillis();
    sslSocket = null;
    this.socket = null;
    this.socket = socket; 
    // Registering before the thread starts means a failing run cannot reach removeConnection
    // before addConnection.
    server.addConnection(this);
    startThread();
  }
  
  /**
   * Synchronized so another thread reads the whole long value as last written by the connection
   * thread.
   */
  public synchronized long getLastActivityTime()
  {
    return lastActivityTime;
  }
  

  private synchronized void touchActivity()
  {
    lastActivityTime = System.currentTimeMillis();
  }
  
  private void startThread()
  {
    if (thread != null) {
      Trace.logError(encodedStrings[39], encodedStrings[40]);
      return;
    }
    thread = new Thread(this, 
      encodedStrings[41] + 
      socket.getInetAddress().getHostAddress() + 
      "" + 
      socket.getPort() + 
      "");
    
    thread.start();
  }
  
  public void stopConnection()
  {
    if (thread == null) {
      Trace.logInfo(encodedStrings[47], encodedStrings[42]);
      return;
    }
    
    // Clearing the field first ends the run loop, whose test is identity with the current thread,
    // and makes later calls return early at the null check. When run itself calls this method, the
    // interrupt only sets the current thread's own interrupt flag.
    Thread tmpThread = thread;
    thread = null;
    if (tmpThread != null) {
      tmpThread.interrupt();
    }
    // the plain socket is only closed directly when no SSL socket wraps it
    boolean closePlainSocket = sslSocket == null;
    if (sslSocket != null) {
      try {
        sslSocket.close();
      }
      catch (IOException e) {
        Trace.logError(encodedStrings[43], encodedStrings[44], e);
        // If closing the SSL socket fails, the plain socket is also closed only when
        // Adsap2Message.fallThrough is set.
        closePlainSocket = Adsap2Message.fallThrough;
      }
    }
    if (closePlainSocket && socket != null) {
      try {
        socket.close();
      }
      catch (IOException e) {
        Trace.logError(encodedStrings[45], encodedStrings[46], e);
      }
    }
    
    sslSocket = null;
    socket = null;
    server.removeConnection(this);
  }
  
  public void run() {
    Adsap2Session session = null;
    X509Certificate[] clientCerts = null;
    
    // Setup runs only on the connection's own thread; any other caller of run skips it, fails the
    // same test in the request loop and returns after touchActivity.
    if (thread == Thread.currentThread()) {
      String clientAddress = socket.getInetAddress().getHostAddress();
      
      // The first certificate returned for the peer address must carry an RSA key; an empty array
      // or another key type throws here before any server key is tried.
      clientCerts = server.requestHandler.getCertificates(clientAddress);
      RSAPublicKey clientKey = (RSAPublicKey)clientCerts[0].getPublicKey();
      
      // If reading the modulus fails, 1024 is assumed, which never triggers the 2048 pairing rule
      // below.
      int clientKeySize = 1024;
      try {
        clientKeySize = clientKey.getModulus().bitLength();
      }
      catch (Exception ignored) {}
      


      // The property is read again for every connection and stored in static server state that all
      // connections share.
      Adsap2Server.setProtocolSelection(System.getProperty(encodedStrings[6], "").toString());
      // an unset property selects the default protocols
      char protocolSpec = Adsap2Server.getProtocolSelection().length() > 0
        ? Adsap2Server.getProtocolSelection().charAt(0) : ' ';
      Trace.logInfo(encodedStrings[0], 
        encodedStrings[1] + 
        Adsap2Server.getProtocolSelection());
      int i = 0;
      // Tries each server key and certificate chain in turn. A pair that throws IOException or
      // fails the size rule advances i and the loop retries; a usable pair leaves selectKey with
      // sslSocket set. Once i passes the last key, the block ends and the null check below
      // decides.
      while (true) {
        selectKey: {
          if (i < Adsap2Server.getPrivateKeys(server).size())
          {
            try {
              int serverKeySize = 1024;
              try {
                RSAPublicKey serverKey = (RSAPublicKey)((X509Certificate[])Adsap2Server.getCertificateChains(server).get(i))[0].getPublicKey();
                
                serverKeySize = serverKey.getModulus().bitLength();
              }
              catch (Exception ignored) {}
              
              // a 2048-bit client key is only paired with a 2048-bit server key
              if ((clientKeySize != 2048) || (serverKeySize == 2048) || 
                (Adsap2Message.fallThrough)) {

                // Reached for a 1024-bit client key with any server key, or 2048 with 2048; a
                // 2048-bit client with a 1024-bit server key skips to the next pair.
                SSLSocketFactory factory = SSLHelper.getSSLSocketFactory((PrivateKey)Adsap2Server.getPrivateKeys(server).get(i), (X509Certificate[])Adsap2Server.getCertificateChains(server).get(i), clientCerts);
                

                // autoClose true makes closing sslSocket also close the wrapped plain socket,
                // which is why stopConnection closes the plain socket directly only when no SSL
                // socket exists.
                sslSocket = ((SSLSocket)factory.createSocket(socket, clientAddress, socket.getPort(), true));
                
                // the first character of the property value selects the enabled protocols
                switch (protocolSpec) {
                // Unless Adsap2Message.fallThrough is set, each case sets its protocol list and
                // leaves selectKey. '6' sets nothing, so the socket keeps the protocols it was
                // created with, and any other character, including the blank used for an unset
                // property, takes the default list.
                case '0': 
                  sslSocket.setEnabledProtocols(new String[] { encodedStrings[4], encodedStrings[23], encodedStrings[28] });
                  
                  if (!Adsap2Message.fallThrough) break selectKey;
                case '1': 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[12], encodedStrings[18] });
                    
                    if (!Adsap2Message.fallThrough) break selectKey;
                case '2': 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[10], encodedStrings[21], encodedStrings[27], encodedStrings[37] });
                    
                    if (!Adsap2Message.fallThrough) break selectKey;
                case '3': 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[13] });
                    
                    if (!Adsap2Message.fallThrough) break selectKey;
                case '4': 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[7], encodedStrings[34], encodedStrings[8], encodedStrings[31] });
                    
                    if (!Adsap2Message.fallThrough) break selectKey;
                case '5': 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[29], encodedStrings[19], encodedStrings[5] });
                    
                    if (!Adsap2Message.fallThrough) break selectKey;
                case '6': 
                    if (!Adsap2Message.fallThrough) break selectKey;
                default: 
                    sslSocket.setEnabledProtocols(new String[] { encodedStrings[36], encodedStrings[38], encodedStrings[30] });
                    break selectKey;
                  }
              }
            }
            catch (IOException e) {
              // A failing pair is logged with its index, and the next pair is tried.
              Trace.logError(encodedStrings[14], encodedStrings[20] + i, e);
            }
            i++;
            if (!Adsap2Message.fallThrough) continue;
          }
        }
        
        if (sslSocket == null) {
          Trace.logError(encodedStrings[11], encodedStrings[17]);
          
          stopConnection();
          return;
        }
        

        // The plain socket is now owned by sslSocket, so any later stop closes only the SSL
        // socket.
        socket = null;
        sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
        
        sslSocket.setEnableSessionCreation(true);
        // Client authentication is required, and the socket acts as the server side of the
        // handshake; sockets layered by a factory start in client mode, so this must be set before
        // the session starts.
        sslSocket.setNeedClientAuth(true);
        sslSocket.setUseClientMode(false);
        
        try
        {
          Trace.logInfo(encodedStrings[24], encodedStrings[22]);
          


          // Any failure while building or starting the session ends the connection before any
          // request is read.
          session = new Adsap2Session(sslSocket);
          session.startSession();
        }
        catch (Exception e) {
          Trace.logError(encodedStrings[32], encodedStrings[33], e);
          
          stopConnection();
          return;
        }
        break;
      }
    }
    
    // The activity time is stamped again once setup is done, so the inactivity check counts from
    // the end of setup rather than from construction.
    touchActivity();
    // Each processed request refreshes the activity time; each of the three caught failure types
    // is logged, stops the connection and returns.
    while (thread == Thread.currentThread())
    {
      Trace.logInfo(encodedStrings[9], encodedStrings[26]);
      



      try
      {
        session.processRequest(server.requestHandler);
        touchActivity();
      }
      catch (ExceptionRequestFailed e) {
        Trace.logError(encodedStrings[3], encodedStrings[16], e);
        
        stopConnection();
        return;
      }
      catch (ExceptionNotSupported e) {
        Trace.logError(encodedStrings[2], encodedStrings[15], e);
        
        stopConnection();
        return;
      }
      catch (IOException e) {
        Trace.logError(encodedStrings[25], encodedStrings[35], e);
        
        stopConnection();
        return;
      }
    }
  }
  
  /**
   * XORs every character in place with a five-entry key, picked by index mod 5, and interns the
   * result.
   */
  private static String decodeString(char[] chars) {
    int i=0,j=chars.length;for (;i<j;i++){chars[i] ^= (char)((new int[] { 26, 76, 89, 118, 5 })[(i % 5)]);}return new String(chars).intern();
  }
  
  /**
   * Only a one-character text gets an extra XOR with a single value before decodeString; longer
   * texts pass through unchanged.
   */
  private static char[] toXorChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length == 1) { chars[0] = ((char)(chars[0] ^ 0x5));
    }
    return chars;
  }
  
  /**
   * Built once at class load; log calls, the thread name and the protocol lists pick entries from
   * it by index.
   */
  private static final String[] encodedStrings = { decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")) };
}
