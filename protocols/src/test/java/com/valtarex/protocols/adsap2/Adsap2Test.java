/*
 * Exercises ADSAP2 message encoding, field and reply checks, the default request handler, and
 * SSLHelper's socket factories over a loopback connection. makeKeys runs once before all tests and
 * fills the static keys and self-signed certificates of a server and a client, which every test
 * then shares. fields, cert and status build message fields for the tests.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Adsap2Test
{
    static PrivateKey serverKey, clientKey;
    static X509Certificate serverCert, clientCert;

    // a key pair and its self-signed certificate made by the JDK's keytool
    static KeyStore keyStore(File dir, String name) throws Exception
    {
        File file = new File(dir, name + ".p12");
        // keytool comes from the running JDK. The certificate is valid for two days, and the store
        // uses the password that the load below gives.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name, "-dname", "CN=" + name,
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Output is read to its end before waiting, so keytool cannot block on a full pipe; a
        // nonzero exit fails setup.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file))
        {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    @BeforeAll
    static void makeKeys(@TempDir File dir) throws Exception
    {
        KeyStore server = keyStore(dir, "server");
        KeyStore client = keyStore(dir, "client");
        // Keys and certificates are read by the alias each store was made with.
        serverKey = (PrivateKey)server.getKey("server", "changeit".toCharArray());
        serverCert = (X509Certificate)server.getCertificate("server");
        clientKey = (PrivateKey)client.getKey("client", "changeit".toCharArray());
        clientCert = (X509Certificate)client.getCertificate("client");
    }

    static Vector fields(MessageField... fields)
    {
        // The message constructors in these tests take their fields as a Vector.
        return new Vector(Arrays.asList(fields));
    }

    static MessageField cert(int id) throws Exception
    {
        return MessageField.createMessageFieldX509Cert(id, clientCert);
    }

    static MessageField status(int value) throws Exception
    {
        // Field id 1 is where handlerAnswersEachRequestType reads the status of each reply.
        return MessageField.createMessageFieldShort(1, value);
    }

    @Test
    void sslHelperConnectsBothSidesWithTheirKeys() throws Exception
    {
        // Each side trusts only the other's self-signed certificate, so the handshake succeeds
        // only if both present their own keys.
        SSLSocketFactory serverFactory = SSLHelper.getSSLSocketFactory(serverKey, new X509Certificate[] { serverCert },
            new X509Certificate[] { clientCert });
        SSLSocketFactory clientFactory = SSLHelper.getSSLSocketFactory(clientKey, new X509Certificate[] { clientCert },
            new X509Certificate[] { serverCert });
        // A second call with new arrays holding the same key and certificates must return the
        // cached factory object.
        assertSame(clientFactory, SSLHelper.getSSLSocketFactory(clientKey, new X509Certificate[] { clientCert },
            new X509Certificate[] { serverCert }));
        Adsap2Message request = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();
        byte[] expected = request.toByteArray();

        // Port 0 lets the system pick a free port; the listener is bound to loopback with a
        // backlog of one.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            CompletableFuture<Object[]> server = CompletableFuture.supplyAsync(() -> {
                try (Socket plain = listener.accept())
                {
                    // The accepted socket is wrapped and switched to server mode, as SSLHelper's
                    // factories make client-mode sockets. Requiring client authentication makes
                    // the client's certificate the peer certificate read below.
                    SSLSocket socket = (SSLSocket)serverFactory.createSocket(plain, "127.0.0.1", plain.getPort(), true);
                    socket.setUseClientMode(false);
                    socket.setNeedClientAuth(true);
                    socket.setEnabledCipherSuites(InterfaceAdsap2.ADSAP2_CIPHERS);
                    socket.startHandshake();
                    byte[] received = socket.getInputStream().readNBytes(expected.length);
                    Certificate peer = socket.getSession().getPeerCertificates()[0];
                    socket.close();
                    return new Object[] { received, peer };
                }
                catch (IOException e)
                {
                    // An I/O failure comes back in place of the bytes, so the cast to byte[] below
                    // fails the test.
                    return new Object[] { e, null };
                }
            });

            // With no socket given, createSSLSocket connects by itself, waiting at most 5000 ms.
            SSLSocket socket = SSLHelper.createSSLSocket(null, "127.0.0.1", listener.getLocalPort(), 5000,
                InterfaceAdsap2.ADSAP2_CIPHERS, clientFactory);
            Adsap2Session session = new Adsap2Session(socket);
            session.startSession();
            // After startSession, the client's session names the server's certificate as its peer.
            assertEquals(serverCert, socket.getSession().getPeerCertificates()[0]);
            // the server closes after reading the request, so no reply comes
            assertThrows(IOException.class, () -> session.performRequest(request));
            // Waits at most ten seconds for the server thread; a timeout throws and fails the
            // test.
            Object[] result = server.get(10, TimeUnit.SECONDS);
            assertArrayEquals(expected, (byte[])result[0]);
            assertEquals(clientCert, result[1]);
            socket.close();
            // The listener is still open, so the connection is made; the failure comes from the
            // cipher suite name, which the socket rejects.
            assertThrows(ExceptionRequestFailed.class, () -> SSLHelper.createSSLSocket(null, "127.0.0.1",
                listener.getLocalPort(), 5000, new String[] { "NO_SUCH_SUITE" }, clientFactory));
        }
        // A null factory is refused before any connection, so port 1 and the 100 ms timeout are
        // never used.
        assertThrows(ExceptionRequestFailed.class, () -> SSLHelper.createSSLSocket(null, "127.0.0.1", 1, 100,
            InterfaceAdsap2.ADSAP2_CIPHERS, null));
    }

    @Test
    void messagesWriteTheirFields() throws Exception
    {
        Adsap2PreauthorizeRequest request = Adsap2PreauthorizeRequest.createPreauthorizeRequest(clientCert);
        byte[] encoded = clientCert.getEncoded();
        // Only the end of the encoding is pinned down: the tail built below must match the last
        // bytes, and the first byte must be 1.
        byte[] bytes = request.toByteArray();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tail);
        out.writeByte(3);
        // The int is the certificate's length plus 4, the value getRecordLength must also return;
        // for an 800-byte certificate both are 804. Three of those bytes are the field's id byte
        // and its two-byte length.
        out.writeInt(encoded.length + 3 + 1);
        out.writeByte(1);
        out.writeShort(encoded.length);
        out.write(encoded);
        out.writeByte(0xFF);
        out.writeByte(0x0D);
        assertEquals(1, bytes[0]);
        assertArrayEquals(tail.toByteArray(), Arrays.copyOfRange(bytes, bytes.length - tail.size(), bytes.length));
        assertEquals(encoded.length + 4, request.getRecordLength());

        // Each value tests its width: a negative short, a long past 32 bits, and a byte above 127
        // that reads back as (byte)200, which is -56.
        Adsap2Message typed = new Adsap2Message(0, fields(MessageField.createMessageFieldShort(1, -2),
            MessageField.createMessageFieldLong(2, 1L << 40), MessageField.createMessageFieldByte(3, 200)));
        assertEquals(-2, typed.getFieldDataShort(1));
        assertEquals(1L << 40, typed.getFieldDataLong(2));
        assertEquals((byte)200, typed.getFieldDataByte(3));
        // A missing field id and a one-byte field read as a short both fail with
        // ExceptionRequestFailed.
        assertThrows(ExceptionRequestFailed.class, () -> typed.getFieldDataShort(9));
        assertThrows(ExceptionRequestFailed.class, () -> new Adsap2Message(0, fields(new MessageField(1, new byte[1])))
            .getFieldDataShort(1));
        assertThrows(ExceptionRequestFailed.class, () -> Adsap2PreauthorizeRequest.createPreauthorizeRequest(null));
    }

    @Test
    void newMessagesCheckTheirFieldsAndReplies() throws Exception
    {
        Adsap2Message setReply = Adsap2StatusReply.createSetCertificatesReply(0);
        Adsap2Message clearReply = Adsap2StatusReply.createClearCertificatesReply(0);
        // Set and clear replies carry command ids 129 and 130, and a status of 256, too big for
        // one byte, comes back whole.
        assertEquals(129, setReply.getCommandId());
        assertEquals(130, clearReply.getCommandId());
        assertEquals(256, ((Adsap2StatusReply)Adsap2StatusReply.createSetCertificatesReply(256)).getStatus());
        assertFalse(new Adsap2StatusReply(129, null).isValid());

        // A set request with fields 1, 2 and 3 is valid; with only the two certificate fields it
        // is not.
        Adsap2SetCertificatesRequest set = new Adsap2SetCertificatesRequest(fields(cert(1), cert(2),
            new MessageField(3, new byte[] { 1 })));
        assertTrue(set.isValid());
        assertFalse(new Adsap2SetCertificatesRequest(fields(cert(1), cert(2))).isValid());
        // Of these replies, only the set reply with fields is accepted; the clear reply, a reply
        // with null fields, and null are refused.
        assertTrue(set.isReplyValid(setReply));
        assertFalse(set.isReplyValid(clearReply));
        assertFalse(set.isReplyValid(new Adsap2StatusReply(129, null)));
        assertFalse(set.isReplyValid(null));
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2SetCertificatesRequest.createSetCertificatesRequest(clientCert, null, clientKey));

        Adsap2AuthorizeRequest byToken = Adsap2AuthorizeRequest.createAuthorizeRequest(clientCert);
        assertTrue(byToken.isValid());
        // An authorize request built from fields 2, 4 and 6 is valid; without field 6 it is not.
        assertTrue(new Adsap2AuthorizeRequest(fields(new MessageField(2, new byte[] { 'a' }),
            new MessageField(4, new byte[] { 'b' }), new MessageField(6, new byte[] { 'c' }))).isValid());
        assertFalse(new Adsap2AuthorizeRequest(fields(new MessageField(2, new byte[] { 'a' }),
            new MessageField(4, new byte[] { 'b' }))).isValid());
        // A preauthorize reply and an authorize reply with null fields do not answer an authorize
        // request.
        assertTrue(byToken.isReplyValid(Adsap2AuthorizeReply.createAuthorizeReply(0)));
        assertFalse(byToken.isReplyValid(Adsap2PreauthorizeReply.createPreauthorizeReply(0)));
        assertFalse(byToken.isReplyValid(new Adsap2AuthorizeReply(null)));

        Adsap2PreauthorizeRequest preauthorize = Adsap2PreauthorizeRequest.createPreauthorizeRequest(clientCert);
        // A preauthorize reply made with a certificate is a valid answer and holds field 2.
        assertTrue(preauthorize.isReplyValid(Adsap2PreauthorizeReply.createPreauthorizeReply(0, clientCert)));
        assertFalse(preauthorize.isReplyValid(new Adsap2PreauthorizeReply(null)));
        assertTrue(Adsap2PreauthorizeReply.createPreauthorizeReply(0, clientCert).isFieldAvailable(2));
    }

    @Test
    void handlerAnswersEachRequestType() throws Exception
    {
        // An anonymous subclass with no overrides tests the handler's own behavior.
        AbstractAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        Adsap2Message[] requests = { new Adsap2SetCertificatesRequest(fields(cert(1), cert(2), cert(3))),
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(clientCert),
            Adsap2AuthorizeRequest.createAuthorizeRequest(clientCert) };
        int[] replies = { 129, 130, 131, 132 };
        for (int i = 0; i < requests.length; i++)
        {
            Adsap2Message reply = handler.handleRequest("127.0.0.1", requests[i]);
            assertEquals(replies[i], reply.getCommandId());
            // Every default reply carries status 256 in field 1 and passes the request's own reply
            // check.
            assertEquals(256, reply.getFieldDataShort(1));
            assertTrue(requests[i].isReplyValid(reply));
        }
        // A null request, or one with null fields, fails with ExceptionRequestFailed; a reply sent
        // as a request is not supported. No certificates are held for the host.
        assertThrows(ExceptionRequestFailed.class, () -> handler.handleRequest("127.0.0.1", null));
        assertThrows(ExceptionRequestFailed.class,
            () -> handler.handleRequest("127.0.0.1", new Adsap2PreauthorizeRequest(null)));
        assertThrows(ExceptionNotSupported.class,
            () -> handler.handleRequest("127.0.0.1", Adsap2StatusReply.createSetCertificatesReply(0)));
        assertNull(handler.getCertificates("127.0.0.1"));
    }
}
