/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.ssh2;

/**
 * Receives the events of an SSH2 transport; this base accepts every host key.
 */
public class SSH2TransportEventAdapter
{
    /**
     * @return true to accept the server's host key, false to end the key exchange.
     */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature)
    {
        return true;
    }
}
