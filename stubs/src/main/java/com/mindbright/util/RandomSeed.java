/*
 * Stand-in for MindTerm (com.mindbright), which no registry serves: only what
 * SSHHelper and HelperSSH2TransportEventAdapter call. SSH2Transport hands the
 * key exchange to JSch (com.github.mwiede:jsch).
 */
package com.mindbright.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Seed bytes from an entropy device, or from the JDK's seed generator where
 * the device is not there.
 */
public class RandomSeed
{
    private final File device;
    private final SecureRandom generator = new SecureRandom();

    /**
     * @param devicePath the entropy device, e.g. /dev/urandom.
     * @param seedFile a file of seed bytes; not read.
     */
    public RandomSeed(String devicePath, String seedFile)
    {
        device = new File(devicePath);
    }

    public byte[] getBytesBlocking(int count, boolean showProgress)
    {
        return getBytesBlocking(count);
    }

    public byte[] getBytesBlocking(int count)
    {
        if (device.canRead())
        {
            try (InputStream in = new FileInputStream(device))
            {
                byte[] bytes = in.readNBytes(count);
                if (bytes.length == count)
                    return bytes;
            }
            catch (IOException e)
            {
            }
        }
        return generator.generateSeed(count);
    }

    public byte[] getBytes(int count)
    {
        return getBytesBlocking(count);
    }

    /**
     * @return the bits that can be had without waiting: the seed generator never waits.
     */
    public int getAvailableBits()
    {
        return Integer.MAX_VALUE;
    }
}
