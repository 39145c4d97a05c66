/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.ssh2;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.util.SecureRandomAndPad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The SSH2 transport layer over a connection. JSch makes the key exchange,
 * asking for an RSA host key, and hands the host key to the event handler,
 * which accepts or refuses it. Nothing follows the key exchange here: the
 * transport does not authenticate.
 */
public class SSH2Transport
{
    private final NetworkConnection connection;
    private SSH2TransportEventAdapter eventHandler = new SSH2TransportEventAdapter();
    private Session session;
    private Thread thread;
    private boolean hostKeyAccepted = false;

    public SSH2Transport(NetworkConnection connection, SSH2Preferences preferences, SecureRandomAndPad random)
    {
        this.connection = connection;
    }

    public void setEventHandler(SSH2TransportEventAdapter eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    /**
     * Starts the key exchange in the background.
     */
    public void boot() throws JSchException
    {
        final Socket socket = connection.getSocket();
        session = new JSch().getSession("", socket.getInetAddress().getHostAddress(), socket.getPort());
        session.setConfig("server_host_key", "rsa-sha2-512,rsa-sha2-256,ssh-rsa");
        session.setSocketFactory(new SocketFactory() {
            public Socket createSocket(String host, int port)
            {
                return socket;
            }

            public InputStream getInputStream(Socket s) throws IOException
            {
                return s.getInputStream();
            }

            public OutputStream getOutputStream(Socket s) throws IOException
            {
                return s.getOutputStream();
            }
        });
        session.setHostKeyRepository(new HostKeys());
        thread = new Thread(() -> {
            try
            {
                session.connect();
            }
            catch (JSchException e)
            {
                // with no authentication the session ends after the key exchange
            }
        }, "SSH2Transport");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Waits until the host key is accepted.
     *
     * @throws IOException if the key exchange ended without an accepted host key.
     */
    public void waitForKEXComplete() throws IOException
    {
        synchronized (this)
        {
            while (!hostKeyAccepted && thread.isAlive())
            {
                try
                {
                    wait(100);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            if (!hostKeyAccepted)
                throw new IOException("key exchange failed");
        }
    }

    public void normalDisconnect(String description)
    {
        if (session != null)
            session.disconnect();
        try
        {
            connection.getSocket().close();
        }
        catch (IOException e)
        {
        }
    }

    // the host keys: the event handler decides on each
    private class HostKeys implements HostKeyRepository
    {
        public int check(String host, byte[] key)
        {
            boolean accepted = eventHandler.kexAuthenticateHost(SSH2Transport.this, new SSH2Signature(key));
            synchronized (SSH2Transport.this)
            {
                hostKeyAccepted = accepted;
                SSH2Transport.this.notifyAll();
            }
            return accepted ? OK : NOT_INCLUDED;
        }

        public void add(HostKey hostkey, UserInfo ui)
        {
        }

        public void remove(String host, String type)
        {
        }

        public void remove(String host, String type, byte[] key)
        {
        }

        public String getKnownHostsRepositoryID()
        {
            return "SSH2Transport";
        }

        public HostKey[] getHostKey()
        {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type)
        {
            return new HostKey[0];
        }
    }
}
