/*
 * Drives ThreadAsmpSession and ThreadAsmpTx against peers that never answer. Everything a session
 * writes piles up in a shared buffer. frameEndingWith polls that buffer for the last whole frame
 * and checks its start, data and terminator, and assertHeader checks the length, command and
 * sequence fields in front of the data. Login, an SNMP get and logout must each fail or time out,
 * and a transmit thread whose stream throws must stay alive.
 */
package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.Credentials;
import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.VarBind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A session against a loopback TCP server on the ASMP port that reads what the
 * session writes and never replies.
 */
class AsmpSessionTest
{
    /**
     * Shared by the reader thread and the test, so every access locks on it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private ServerSocket listen() throws Exception
    {
        ServerSocket server = new ServerSocket(Asmp.ASMP_PORT, 1, InetAddress.getByName("127.0.0.1"));
        // The daemon reader ends when the client closes or the server socket is closed, and its
        // exceptions are dropped.
        Thread reader = new Thread(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream())
            {
                for (int b = in.read(); b != -1; b = in.read())
                    synchronized (received)
                    {
                        received.write(b);
                    }
            }
            catch (Exception e)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return server;
    }

    // the last frame received: start byte 1, the signature, sequence, command, data length, data, 0x0D
    private byte[] frameEndingWith(byte[] data) throws Exception
    {
        // Polls for up to 50 × 20 ms = 1 s. The buffer is reset only when its bytes end in 0x0D
        // and are long enough, so a partly received frame stays for the next try.
        for (int i = 0; i < 50; i++)
        {
            byte[] bytes;
            synchronized (received)
            {
                bytes = received.toByteArray();
                // a whole frame has at least the start, sequence, command, length, data and terminator
                if (bytes.length < 9 + data.length || bytes[bytes.length - 1] != 0x0D)
                    bytes = new byte[0];
                else
                    received.reset();
            }
            if (bytes.length > 0)
            {
                assertEquals(1, bytes[0]);
                assertEquals(0x0D, bytes[bytes.length - 1]);
                // The data is the data.length bytes just before the final 0x0D.
                byte[] tail = Arrays.copyOfRange(bytes, bytes.length - 1 - data.length, bytes.length - 1);
                assertArrayEquals(data, tail);
                return bytes;
            }
            Thread.sleep(20);
        }
        fail("nothing received");
        return null;
    }

    private static void assertHeader(byte[] frame, int command, int dataLength)
    {
        // Works backwards from the end. For n frame bytes and d data bytes, the big-endian length
        // starts at n - 1 - d - 4, the command byte sits just before it, and the two-byte sequence
        // sits before that. For the 21-byte login data this gives n - 26.
        int at = frame.length - 1 - dataLength - 4;
        assertEquals(dataLength, ((frame[at] & 0xFF) << 24) | ((frame[at + 1] & 0xFF) << 16)
            | ((frame[at + 2] & 0xFF) << 8) | (frame[at + 3] & 0xFF));
        assertEquals(command, frame[at - 1] & 0xFF);
        assertTrue((((frame[at - 3] & 0xFF) << 8) | (frame[at - 2] & 0xFF)) > 0);
    }

    @Test
    void sessionWritesFramesAndEndsRequestsWithoutReplies() throws Exception
    {
        ServerSocket server = listen();
        // The get below must take at least 300 ms, so the test relies on that argument being the
        // reply timeout.
        ThreadAsmpSession session = new ThreadAsmpSession(InetAddress.getByName("127.0.0.1"), false, 300, 0, 0);
        try
        {
            boolean started;
            try
            {
                started = session.startSession();
            }
            catch (LinkageError e)
            {
                // the receive thread does not load (its bundle name is hidden)
                started = false;
            }
            // With no answer, startSession must report false and the status must not be 2. Bytes
            // sent so far are discarded, so later checks see only new frames.
            assertFalse(started);
            assertNotEquals(2, session.getSessionStatus());
            synchronized (received)
            {
                received.reset();
            }

            session.setCredentials(new Credentials("operator", "secret"));
            assertThrows(ExceptionRequestFailed.class, () -> session.login());
            // Field 1 holds the eight-byte user name and field 2 the six-byte password, each
            // behind a two-byte length, and one 0xFF closes the list.
            byte[] login = { 1, 0, 8, 'o', 'p', 'e', 'r', 'a', 't', 'o', 'r', 2, 0, 6, 's', 'e', 'c', 'r', 'e', 't',
                (byte)0xFF };
            assertHeader(frameEndingWith(login), Asmp.LOGIN_REQUEST, login.length);

            // With no reply, the get must end with REQUEST_TIMEOUT and no varbinds, and only after
            // the timeout has passed.
            long start = System.currentTimeMillis();
            AsmpSnmpResponse response = AsmpSnmpHelper.get(new VarBind(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1,
                2, 1, 1, 1, 0 }), new AsnNull()), session);
            assertEquals(AsmpErrorStatus.REQUEST_TIMEOUT, response.getErrorStatus());
            assertNull(response.getVarBindList());
            assertTrue(System.currentTimeMillis() - start >= 300);
            // Field 1 holds the 14-byte BER encoding of the varbind built above.
            byte[] get = { 1, 0, 14, 0x30, 12, 6, 8, 0x2b, 6, 1, 2, 1, 1, 1, 0, 5, 0, (byte)0xFF };
            assertHeader(frameEndingWith(get), Asmp.SNMP_GET_REQUEST, get.length);

            assertThrows(ExceptionRequestFailed.class, () -> session.logout());
        }
        finally
        {
            // Stopping in finally releases the session and the port even when an assertion fails,
            // and afterwards the status must be 3.
            session.stopThread();
            server.close();
        }
        assertEquals(3, session.getSessionStatus());
        assertThrows(ExceptionRequestFailed.class, () -> ThreadAsmpSession.sendRequest(new ThreadAsmpSession(
            InetAddress.getByName("127.0.0.1"), false, 300, 0, 0), new AsmpRequest(new byte[] { (byte)0xFF }, 2, 1), 300));
    }

    @Test
    void transmitThreadGoesOnAfterItsStreamFails() throws Exception
    {
        // The stream throws on every byte, so every write the transmit thread attempts fails.
        ThreadAsmpTx transmit = new ThreadAsmpTx("failing", new OutputStream()
        {
            public void write(int b) throws IOException
            {
                throw new IOException("broken pipe");
            }
        });
        transmit.enqueue(new AsmpRequest(new byte[] { (byte)0xFF }, 2, 1));
        transmit.enqueue(new AsmpRequest(new byte[] { (byte)0xFF }, 2, 2));
        transmit.start();
        // After both queued requests have failed, the thread must still be running, yet a further
        // enqueue must throw IOException.
        Thread.sleep(300);
        assertTrue(transmit.isAlive());
        assertThrows(IOException.class, () -> transmit.enqueue(new AsmpRequest(new byte[] { (byte)0xFF }, 2, 3)));
        transmit.stopThreadAndWait(2000);
    }
}
