/*
 * Checks HttpHelper.httpPing against a local HTTP server that answers every request with 204, and
 * against a port that was opened and closed so nothing listens there. Ping must be true only for
 * the live server.
 */
package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class HttpHelperTest
{
    @Test
    void pingFindsAnHttpServerAndNotAClosedPort() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no response body, so the exchange can be closed at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        try
        {
            // the helper's URL prefix is hidden: the caller passes a whole URL
            assertTrue(HttpHelper.httpPing("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            assertFalse(HttpHelper.httpPing("http://127.0.0.1:" + closedPort + "/"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
