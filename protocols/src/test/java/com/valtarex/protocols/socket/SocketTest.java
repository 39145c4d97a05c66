/*
 * Loopback tests for IPv6Socket and for SingleKeyManager with KeyCertHolder, needing no outside
 * service.
 */
package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class SocketTest
{
    @Test
    void ipv6SocketConnectsAsAPlainSocket() throws Exception
    {
        // Port 0 picks a free ephemeral port, and a backlog of 1 lets the connect finish without
        // an accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            IPv6Socket socket = new IPv6Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 2000);
            assertTrue(socket.isConnected());
            // Here getIPv6Socket returns the socket itself.
            assertSame(socket, socket.getIPv6Socket());
            assertEquals(InetAddress.getByName("127.0.0.1"), socket.getLocalAddress());
        }
        // Opening and closing a server yields a port with no listener, so the timed constructor
        // must fail with an IOException such as a refused connection.
        int closed;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            closed = server.getLocalPort();
        }
        assertThrows(IOException.class, () -> new IPv6Socket(InetAddress.getByName("127.0.0.1"), closed, 500));
    }

    @Test
    void singleKeyManagerAnswersWithItsOneKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        PrivateKey other = generator.generateKeyPair().getPrivate();
        X509Certificate[] chain = new X509Certificate[0];

        SingleKeyManager manager = new SingleKeyManager(key, chain);
        // The manager holds a single key, so the server alias and the client alias both lead to
        // that same key.
        String alias = manager.chooseServerAlias("RSA", null, null);
        assertSame(key, manager.getPrivateKey(alias));
        assertSame(key, manager.getPrivateKey(manager.chooseClientAlias(new String[] { "RSA" }, null, null)));
        assertSame(chain, manager.getCertificateChain(alias));
        // A null chain comes back as an empty array, not null.
        assertEquals(0, new SingleKeyManager(key, null).getCertificateChain(alias).length);

        KeyCertHolder holder = new KeyCertHolder(key, chain, null);
        // Equality compares the content of the chain rather than the array instance, so a fresh
        // empty array still matches, and so does its hash code.
        assertEquals(holder, new KeyCertHolder(key, new X509Certificate[0], null));
        assertEquals(holder.hashCode(), new KeyCertHolder(key, new X509Certificate[0], null).hashCode());
        assertNotEquals(holder, new KeyCertHolder(other, chain, null));
        // A null key compares unequal rather than throwing.
        assertNotEquals(holder, new KeyCertHolder(null, chain, null));
    }
}
