/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.util;

import java.security.SecureRandom;

/**
 * A secure random generator with a second generator for padding bytes (JSch,
 * which makes this stand-in's packets, pads them with its own).
 */
public class SecureRandomAndPad extends SecureRandom
{
    private final SecureRandom random;
    private final SecureRandom pad = new SecureRandom();

    public SecureRandomAndPad(SecureRandom random)
    {
        this.random = random;
    }

    @Override
    public void setSeed(byte[] seed)
    {
        if (random != null)
            random.setSeed(seed);
    }

    public void setPadSeed(byte[] seed)
    {
        pad.setSeed(seed);
    }

    @Override
    public void nextBytes(byte[] bytes)
    {
        random.nextBytes(bytes);
    }
}
