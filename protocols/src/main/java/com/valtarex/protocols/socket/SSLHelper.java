package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL sockets that present one private key and its certificate chain and
 * trust a given set of certificates.
 */
public class SSLHelper
{
    // the factories made so far, by key, chain and trusted certificates
    private static final Map factories = new HashMap();

    private SSLHelper()
    {
    }

    /**
     * @param privateKey the key this side presents.
     * @param certificateChain the certificates of the key, its own first.
     * @param trustedCertificates the certificates that the peer's chain must lead to; null for the JDK's.
     * @return a factory of sockets in client mode; a server wraps its accepted sockets with it and
     *         switches them to server mode.
     */
    public static SSLSocketFactory getSSLSocketFactory(PrivateKey privateKey, X509Certificate[] certificateChain,
        X509Certificate[] trustedCertificates) throws IOException
    {
        // Built before taking the lock. New arrays holding the same certificates find the factory
        // cached earlier.
        KeyCertHolder holder = new KeyCertHolder(privateKey, certificateChain, trustedCertificates);
        // Lookup, build and put all happen under one lock, so concurrent callers with equal
        // holders share one factory.
        synchronized (factories)
        {
            SSLSocketFactory factory = (SSLSocketFactory)factories.get(holder);
            if (factory != null)
                return factory;
            try
            {
                TrustManager[] trustManagers = null;
                if (trustedCertificates != null)
                {
                    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with nulls creates an empty store, which must be done before entries
                    // can be set. An empty array leaves it with no entries, so no peer is trusted.
                    trusted.load(null, null);
                    for (int i = 0; i < trustedCertificates.length; i++)
                        trusted.setCertificateEntry("trusted" + i, trustedCertificates[i]);
                    TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                    trustFactory.init(trusted);
                    trustManagers = trustFactory.getTrustManagers();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(new KeyManager[] { new SingleKeyManager(privateKey, certificateChain) }, trustManagers,
                    null);
                factory = context.getSocketFactory();
            }
            catch (GeneralSecurityException e)
            {
                Trace.logError("SSLHelper", "no SSL context", e);
                // Nothing is cached on failure, so a later call builds again.
                throw new IOException(e.toString());
            }
            factories.put(holder, factory);
            return factory;
        }
    }

    /**
     * Makes an SSL socket in client mode to a host, over a socket that is
     * already connected, or over a new connection.
     *
     * @param socket the connected socket, or null to connect one within the timeout.
     * @param timeout milliseconds to wait for the connection.
     * @param ciphers the cipher suites to offer.
     * @throws ExceptionRequestFailed if there is no factory or it offers none of the cipher suites.
     */
    public static SSLSocket createSSLSocket(Socket socket, String host, int port, int timeout, String[] ciphers,
        SSLSocketFactory factory) throws IOException, ExceptionRequestFailed
    {
        if (factory == null)
            throw new ExceptionRequestFailed();
        if (socket == null)
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
        }
        // autoClose is true: closing the SSL socket also closes the plain one, including one
        // passed in by the caller.
        SSLSocket sslSocket = (SSLSocket)factory.createSocket(socket, host, port, true);
        try
        {
            // An unknown suite name or an empty result throws IllegalArgumentException. The socket
            // is closed before the exception is converted.
            sslSocket.setEnabledCipherSuites(ciphers);
        }
        catch (IllegalArgumentException e)
        {
            sslSocket.close();
            throw new ExceptionRequestFailed(e);
        }
        // No handshake yet; it starts on first I/O or on startHandshake.
        sslSocket.setUseClientMode(true);
        return sslSocket;
    }
}
