package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * @class Adsap2Client
 * <p>
 * Client side of an ADSAP2 session over SSL. Requests for signing and
 * authorization are sent through the underlying session, which is
 * re-established on I/O failures.
 */
public class Adsap2Client implements InterfaceAdsap2
{
	// Maximum number of retries allowed on a sequence of ADSAP2 messages
	private static final int maxRetries = Integer
			    .getInteger(decodeString(decodeChars("")), 1);
	
	// The address of the server we are connecting to
	private InetAddress serverAddress = null;
	// The port of the server we are connecting to
	private int serverPort = 3871;
	// The ciphers we will offer the server
	private String[] ciphers = ADSAP2_CIPHERS;
	// Our private key
	private PrivateKey privateKey = null;
	// The certificate chain identifying us
	private X509Certificate[] certificateChain = null;
	// The trusted certs we use to authenticate the server
	private X509Certificate[] trustedCertificates = null;
	// The timeout for TCP operations
	private int timeout = Integer.parseInt(System
			    .getProperty(strings[37], strings[36]));
	// The flag that indicates whether or not a connection is active
	private boolean sessionActive = false;
	// The actual socket used for the connection
	private SSLSocket socket = null;
	// The ADSAP2 Session
	private Adsap2Session session = null;
	
	/**
	 * The constructor
	 * @param serverAddress : the address of the server that will be connected to
	 * @param privateKey : the private key of this client
	 * @param certificateChain : the product identifying certificate chain of this client
	 * @param trustedCertificates : the list of trusted certificates used to verify the 
	 * certificate chain returned by the server
	 */
	public Adsap2Client(InetAddress serverAddress, PrivateKey privateKey,
			    X509Certificate[] certificateChain,
			    X509Certificate[] trustedCertificates)
	{
		
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		try
		{
			setServerAddress(serverAddress);
			setTrustedCertificates(trustedCertificates);
		}
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(strings[35], strings[34], e);
		}
	}
	
	/**
	 * Returns the current state of the Adsap2Client
	 * @return boolean : true if connected, false otherwise.
	 */
	public synchronized boolean isSessionActive()
	{
		return sessionActive;
	}
	
	/**
	 * Updates the state of the Adsap2Client
	 * @param active : false if the client has just disconnected, true otherwise
	 * @return boolean : true if state could be updated, false otherwise.
	 */
	private synchronized boolean updateSessionState(boolean active)
	{
		if (active)
		{
			// State will be changed to true, make sure it wasn't already true
			// first
			if (isSessionActive())
			{
	                        Trace.logError(strings[47], strings[46]);
				return false;
			}
			else
			{
				sessionActive = true;
				// Unless stopAfterFirst is set, the session stays active
				if (!Adsap2Message.stopAfterFirst)
				{
					return true;
				}
			}
		}
		// Mark the session as inactive
		sessionActive = false;
		return true;
	}
	
	/**
	 * Sets the server address, iff the Adsap2Client is not active
	 * @param serverAddress : the server's address
	 * @throws ExceptionRequestFailed if the Adsap2Client is currently active.
	 */
	public synchronized void setServerAddress(InetAddress serverAddress)
			    throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
                        Trace.logError(strings[25], strings[24]);
			throw new ExceptionRequestFailed();
		}
		this.serverAddress = serverAddress;
	}
	
	/**
	 * Sets the list of trusted certificates, iff the Adsap2Client is not active.
	 * @param trustedCertificates : an array of the trusted certificates
	 * @throws ExceptionRequestFailed if the Adsap2Client is currently active.
	 */
	public synchronized void setTrustedCertificates(
			    X509Certificate[] trustedCertificates)
			    throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[1], strings[0]);
			throw new ExceptionRequestFailed();
		}
		this.trustedCertificates = trustedCertificates;
	}
	
	/**
	 * Sets the ADSAP2 port, iff the Adsap2Client is not active
	 * @param serverPort : the server's port
	 * @throws ExceptionRequestFailed if the Adsap2Client is currently active.
	 */
	public synchronized void setServerPort(int serverPort)
			    throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[50], strings[51]);
			throw new ExceptionRequestFailed();
		}
		this.serverPort = serverPort;
	}
	
	/**
	 * Sets the timeout value, iff the Adsap2Client is not active.
	 * @param timeout : the timeout value
	 * @throws ExceptionRequestFailed if the Adsap2Client is currently active.
	 */
	public synchronized void setTimeout(int timeout)
			    throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[31], strings[30]);
			throw new ExceptionRequestFailed();
		}
		this.timeout = timeout;
	}
	
	/**
	 * Sets the list of ciphers used when establishing an ADSAP2 connection.
	 * @param ciphers : string array of ciphers
	 * @throws ExceptionRequestFailed if the session is active.
	 */
	public synchronized void setCiphers(String[] ciphers)
			    throws ExceptionRequestFailed
	{
		if (isSessionActive())
		{
			Trace.logError(strings[49], strings[48]);
			throw new ExceptionRequestFailed();
		}
		this.ciphers = ciphers;
	}
	
	/**
	 * Establishes the ADSAP2 session. This method must be called before any
	 * of the request methods. 
	 * @throws ExceptionRequestFailed if the server IP address, private key, or 
	 * product certificate chain is null, if the session was already started,
	 * or if the connection cannot be established. 
	 * @throws IOException if the connection cannot be established.
	 */
	public void establishSession() throws ExceptionRequestFailed,
			    IOException
	{
		// If we can't modify the state of the connection, report an error
		if (!updateSessionState(true))
		{
			Trace.logError(strings[54], strings[55]);
			throw new ExceptionRequestFailed();
		}
		if ((serverAddress == null) || (this.privateKey == null)
				    || (certificateChain == null))
		{
			Trace.logError(strings[52], strings[57]);
			updateSessionState(false);
			throw new ExceptionRequestFailed();
		}
		// Try and establish the connection. On Failure, mark the session inactive.
		try
		{
			Trace.logInfo(strings[62], strings[58]);
			SSLSocketFactory socketFactory = SSLHelper
					    .getSSLSocketFactory(this.privateKey,
							        certificateChain, trustedCertificates);
			socket = SSLHelper.createSSLSocket(null, serverAddress
					    .getHostAddress(), serverPort, timeout, ciphers,
					    socketFactory);
		}
		catch (IOException e)
		{
			Trace.logError(strings[56], strings[60], e);
			updateSessionState(false);
			throw e;
		}
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(strings[59], strings[61], e);
			updateSessionState(false);
			throw e;
		}
		Trace.logInfo(strings[53], strings[63]);
		// On a failed handshake, close the socket and mark the session inactive.
		try
		{
			socket.setSoTimeout(timeout);
			session = new Adsap2Session(socket);
			session.startSession();
		}
		catch (IOException e)
		{
			stopSession();
			throw e;
		}
	}
	
	/**
	 * Stops the Adsap2 session and consequently closes the socket.
	 * @throws IOException if the socket could not be closed.
	 */
	public synchronized void stopSession() throws ExceptionRequestFailed,
			    IOException
	{
		Trace.logInfo(strings[33], strings[32]);
		// Mark the session as inactive
		updateSessionState(false);
		if (socket != null)
		{
			socket.close();
		}
		socket = null;
		session = null;
	}
	
	/**
	 * Sends a SetCertificates ADSAP2 request message to the server.
	 * @param productCertificate : the new product certificate to use
	 * @param intermediateCertificate : the intermediate certificate to use
	 * @param privateKey : the new private key
	 * @return Adsap2StatusReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be created
	 * or sent.
	 */
	public Adsap2StatusReply setCertificates(
			    X509Certificate productCertificate,
			    X509Certificate intermediateCertificate, PrivateKey privateKey)
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[43], strings[45]);
		// Create the request
		Adsap2SetCertificatesRequest request = Adsap2SetCertificatesRequest
				    .createSetCertificatesRequest(productCertificate,
						        intermediateCertificate, privateKey);
		Trace.logInfo(strings[44], strings[42]);
		return (Adsap2StatusReply)sendWithRetry(request);
	}
	
	/**
	 * Sends a ClearCertificates ADSAP2 request message to the server.
	 * @return Adsap2StatusReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be sent.
	 */
	public Adsap2StatusReply clearCertificates()
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[39], strings[38]);
		// Create the request
		Adsap2ClearCertificatesRequest request = Adsap2ClearCertificatesRequest
				    .createClearCertificatesRequest();
		Trace.logInfo(strings[40], strings[41]);
		return (Adsap2StatusReply)sendWithRetry(request);
	}
	
	/**
	 * Sends a PreAuthorize ADSAP2 request message to the server.
	 * @param appCertificate : the application certificate to be authorized
	 * @return Adsap2PreauthorizeReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be created
	 * or sent.
	 */
	public Adsap2PreauthorizeReply preAuthorize(
			    X509Certificate appCertificate)
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[9], strings[6]);
		// Create the request
		Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest
				    .createPreauthorizeRequest(appCertificate);
		Trace.logInfo(strings[7], strings[8]);
		return (Adsap2PreauthorizeReply)sendWithRetry(request);
	}
	
	/**
	 * Sends an Authorize ADSAP2 request message to the server, using
	 * a previously acquired authorization token.
	 * @param authorizationToken : The previously acquired authorization
	 * token
	 * @return Adsap2AuthorizeReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be created
	 * or sent.
	 */
	public Adsap2AuthorizeReply authorize(
			    X509Certificate authorizationToken)
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[21], strings[22]);
		// Create the request
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
				    .createAuthorizeRequest(authorizationToken);
		Trace.logInfo(strings[20], strings[23]);
		return (Adsap2AuthorizeReply)sendWithRetry(request);
	}
	
	/**
	 * Sends an Authorize ADSAP2 request message to the server for a
	 * certificate given by its subject and public key.
	 * @param appCertificateSubject : the subject of the certificate to be
	 * signed and authorized
	 * @param appPublicKey : the public key of the certificate to be signed and
	 * authorized
	 * @param appCertificateIssuer : the issuer of the appCertificate
	 * @param appCertificateExtensions : a set of extensions
	 * @return Adsap2AuthorizeReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be created
	 * or sent.
	 */
	public Adsap2AuthorizeReply authorize(String appCertificateSubject,
			    PublicKey appPublicKey, String appCertificateIssuer,
			    String[] appCertificateExtensions)
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[3], strings[4]);
		// Create the request
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
				    .createAuthorizeRequest(appCertificateSubject,
						        appPublicKey, appCertificateIssuer,
						        appCertificateExtensions);
		Trace.logInfo(strings[5], strings[2]);
		return (Adsap2AuthorizeReply)sendWithRetry(request);
	}
	
	/**
	 * Sends an Authorize ADSAP2 request message to the server, with the
	 * request data given as a string.
	 * @param appCertificateSubject : the subject of the certificate to be
	 * signed and authorized
	 * @param requestData : the request data
	 * @param appCertificateIssuer : the issuer of the appCertificate
	 * @param appCertificateExtensions : a set of extensions
	 * @return Adsap2AuthorizeReply : the server's reply
	 * @throws ExceptionRequestFailed if the request could not be created
	 * or sent.
	 */
	public Adsap2AuthorizeReply authorize(String appCertificateSubject,
			    String requestData, String appCertificateIssuer,
			    String[] appCertificateExtensions)
			    throws ExceptionRequestFailed
	{
		Trace.logInfo(strings[28], strings[27]);
		// Create the request
		Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest
				    .createAuthorizeRequest(appCertificateSubject,
						        requestData, appCertificateIssuer,
						        appCertificateExtensions);
		Trace.logInfo(strings[26], strings[29]);
		return (Adsap2AuthorizeReply)sendWithRetry(request);
	}
	
	// Method for Adsap2Client to get a useful reply to its request.
	// Consistently handles request resending and session restarts.
	private Adsap2Message sendWithRetry(Adsap2Message request)
			    throws ExceptionRequestFailed
	{
		// If we haven't connected to the ADSAP2 server yet, report an error
		Trace.logInfo(strings[16], strings[13]);
		if (session == null)
		{
			Trace.logError(strings[10], strings[14]);
			throw new ExceptionRequestFailed();
		}
		int retries = 0;
		while (true)
		{
			try
			{
				return session.performRequest(request);
			}
			catch (IOException e)
			{
				Trace.logError(strings[18], strings[19], e);
				try
				{
					stopSession();
				}
				catch (Exception e2)
				{
					Trace.logError(strings[15], strings[11], e2);
				}
				if (retries++ < maxRetries)
				{
					try
					{
						establishSession();
					}
					catch (Exception ae)
					{
						Trace.logError(strings[12], strings[17], ae);
						throw new ExceptionRequestFailed();
					}
				}
				else
				{
					throw new ExceptionRequestFailed();
				}
			}
		}
	}

    /**
     * Decode an array of chars back into a string
     */
    private static String decodeString( char[] in ) {
        StringBuffer sb = new StringBuffer(in.length);

        for (int i=0; i<in.length; i++) {
            int key;
            switch( i % 5 ) {
                case 0: key = 27; break;
                case 1: key = 99; break;
                case 2: key = 13; break;
                case 3: key = 28; break;
                default: key = 22; break;
            }
            sb.append((char) (in[i] ^ key));
        }

        return sb.toString().intern();
    }

    private static char[] decodeChars( String in ) {
        // Strings shorter than two chars get an extra XOR on the first char
        char[] ca = in.toCharArray();

        if(ca.length == 1) {
            ca[0] ^= 22;
        }

        return ca;
    }

    private static String[] strings = new String[]{
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

}
