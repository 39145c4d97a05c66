/*
 * Wraps an InetAddress and prints it as its numeric text form.
 */
package com.valtarex.lib.net;

import java.net.InetAddress;

/**
 * An IP address, version 4 or 6.
 */
public class IpAddress
{
    private final InetAddress address;

    public IpAddress(InetAddress address)
    {
        this.address = address;
    }

    public InetAddress getInetAddress()
    {
        return address;
    }

    @Override
    public String toString()
    {
        // getHostAddress gives the literal address, with no host name lookup.
        return address.getHostAddress();
    }
}
