/*
 * Exercises the proxy classes over loopback sockets. An echo server sits behind an
 * IPv6ProxyServer, so a client's bytes must cross both hops and come back, and a second test aims
 * the proxy at a port that was just closed. ProxyPacket reads hand-built frames through a real
 * channel pair, and a Selector loop drives SocketAttachment.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProxyTest
{
    // an echo server for one connection; completes with the number of bytes echoed when its client closes
    static CompletableFuture<Integer> echo(ServerSocket listener, boolean closeFirst)
    {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = listener.accept())
            {
                InputStream in = socket.getInputStream();
                int total = 0;
                byte[] buffer = new byte[100];
                // With closeFirst the loop leaves after one read and the try-with-resources closes
                // the socket, so the server ends the connection while the client is still open.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer))
                {
                    socket.getOutputStream().write(buffer, 0, count);
                    total += count;
                    if (closeFirst)
                        break;
                }
                return total;
            }
            catch (Exception e)
            {
                // Any failure completes with -1, which makes the byte-count checks fail.
                return -1;
            }
        });
    }

    @Test
    void proxyCarriesBytesBothWaysUntilEitherSideCloses() throws Exception
    {
        // Runs once with the client closing first and once with the echo server closing first
        // after its single read.
        for (boolean serverClosesFirst : new boolean[] { false, true })
        {
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
            {
                CompletableFuture<Integer> server = echo(listener, serverClosesFirst);
                IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.1", listener.getLocalPort(), 5000);
                int port = proxy.getPort();
                assertTrue(port > 0);
                Socket client = new Socket("127.0.0.1", port);
                client.setSoTimeout(5000);
                client.getOutputStream().write("hello".getBytes());
                assertArrayEquals("hello".getBytes(), client.getInputStream().readNBytes(5));
                if (serverClosesFirst)
                {
                    // After the server has closed, the proxy must pass the close on, so the
                    // client's next read sees end of stream.
                    assertEquals(5, server.get(5, TimeUnit.SECONDS));
                    assertEquals(-1, client.getInputStream().read());
                }
                else
                {
                    // The client's close must reach the server through the proxy as end of stream
                    // before the echo loop returns its count.
                    client.close();
                    assertEquals(5, server.get(5, TimeUnit.SECONDS));
                }
                client.close();
                proxy.stop();
                assertFalse(proxy.isRunning());
            }
        }
    }

    @Test
    void proxyStopsWhenItsRemoteHostRefuses() throws Exception
    {
        int closed;
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")))
        {
            closed = listener.getLocalPort();
        }
        IPv6ProxyServer proxy = new IPv6ProxyServer("127.0.0.2", closed, 5000);
        try (Socket client = new Socket("127.0.0.1", proxy.getPort()))
        {
            while (proxy.client == null)
                Thread.sleep(10);
            proxy.stop();
            assertFalse(proxy.isRunning());
        }
    }

    /**
     * A frame is a start byte, the first four bytes of AppConstants.SIGNATURE (zero-padded if
     * shorter), a command byte, a four-byte big-endian body length, the body and a trailer byte.
     * The header is therefore 10 bytes, and the length sits at offsets 6 to 9.
     */
    static byte[] packet(int start, int command, byte[] body, int trailer) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(start);
        out.write(Arrays.copyOf(AppConstants.SIGNATURE.getBytes(), 4));
        out.writeByte(command);
        out.writeInt(body.length);
        out.write(body);
        out.writeByte(trailer);
        return bytes.toByteArray();
    }

    /**
     * Half-closing the writing end lets the reader see end of stream right after the frame, and
     * the packet must then report complete whether it parsed or failed.
     */
    static ProxyPacket read(byte[] bytes) throws Exception
    {
        try (ServerSocketChannel listener = ServerSocketChannel.open())
        {
            listener.bind(new InetSocketAddress("127.0.0.1", 0));
            try (SocketChannel peer = SocketChannel.open(listener.getLocalAddress());
                SocketChannel channel = listener.accept())
            {
                peer.write(ByteBuffer.wrap(bytes));
                peer.shutdownOutput();
                ProxyPacket packet = new ProxyPacket();
                packet.read(channel);
                assertTrue(packet.isComplete());
                return packet;
            }
        }
    }

    @Test
    void proxyPacketReadsAPeersPacketAndReportsItsErrors() throws Exception
    {
        // Each field is an id byte, a two-byte length, the data and 0xFF. Field 1 carries "hi",
        // and field 7 is present but empty.
        byte[] fields = { 1, 0, 2, 'h', 'i', (byte)0xFF, 7, 0, 0, (byte)0xFF };
        ProxyPacket packet = read(packet(1, 0x42, fields, 0x0D));
        assertTrue(packet.isValid());
        assertEquals(0x42, packet.getCmd());
        assertArrayEquals(new byte[] { 'h', 'i' }, packet.getField(1));
        assertTrue(packet.containsField(7));
        assertEquals(0, packet.getField(7).length);
        assertFalse(packet.containsField(2));

        assertEquals(ProxyPacket.ERROR_BAD_HEADER, read(packet(2, 1, fields, 0x0D)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_BAD_TRAILER, read(packet(1, 1, fields, 0x0A)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_FIELD_NOT_TERMINATED,
            read(packet(1, 1, new byte[] { 1, 0, 1, 'x', 0, 0 }, 0x0D)).getErrorCode());
        // Nine data bytes are declared but only two body bytes follow. A lone id byte with no room
        // for a length gives the same error.
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG,
            read(packet(1, 1, new byte[] { 1, 0, 9, 'x', (byte)0xFF }, 0x0D)).getErrorCode());
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG, read(packet(1, 1, new byte[] { 1 }, 0x0D)).getErrorCode());
        // Twelve bytes leave the 10-byte header and two bytes of a ten-byte body, so the stream
        // ends mid-packet.
        assertEquals(ProxyPacket.ERROR_EOS, read(Arrays.copyOf(packet(1, 1, fields, 0x0D), 12)).getErrorCode());
        byte[] longBody = packet(1, 1, new byte[0], 0x0D);
        // Byte 6 is the top byte of the length. A 1 there gives 16777216, and 0x80 gives a
        // negative int, and both must be rejected.
        longBody[6] = 1;
        assertEquals(ProxyPacket.ERROR_BODY_TOO_LONG, read(longBody).getErrorCode());
        longBody[6] = (byte)0x80;
        assertEquals(ProxyPacket.ERROR_BODY_TOO_LONG, read(longBody).getErrorCode());
    }

    @Test
    void socketAttachmentMovesBytesBothWays() throws Exception
    {
        try (ServerSocketChannel listener = ServerSocketChannel.open(); Selector selector = Selector.open())
        {
            listener.bind(new InetSocketAddress("127.0.0.1", 0));
            SocketChannel channel = SocketChannel.open(listener.getLocalAddress());
            SocketChannel peer = listener.accept();
            // The read buffer starts flipped, so it holds no data yet. The loop checks that handle
            // sends "ping" and fills the buffer with "pong".
            SocketAttachment attachment = new SocketAttachment(channel, selector, new Object(),
                (ByteBuffer)ByteBuffer.allocate(64).flip(), ByteBuffer.allocate(0));

            attachment.write("ping".getBytes());
            peer.write(ByteBuffer.wrap("pong".getBytes()));
            ByteBuffer received = ByteBuffer.allocate(4);
            peer.configureBlocking(false);
            // Runs up to 50 rounds of 100 ms until the peer has four bytes and the read buffer has
            // data. The non-blocking peer read returns at once with whatever has arrived.
            for (int i = 0; i < 50 && (received.hasRemaining() || !attachment.getReadBuffer().hasRemaining()); i++)
            {
                selector.select(100);
                for (SelectionKey key : selector.selectedKeys())
                    ((SocketAttachment)key.attachment()).handle();
                selector.selectedKeys().clear();
                peer.read(received);
            }
            assertEquals("ping", new String(received.array()));
            byte[] pong = new byte[attachment.getReadBuffer().remaining()];
            attachment.getReadBuffer().get(pong);
            assertEquals("pong", new String(pong));
            attachment.close();
            assertFalse(channel.isOpen());
            peer.close();
        }
    }
}
