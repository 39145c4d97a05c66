/*
 * Checks that AidpDiscoverInfo reports its supported address modes as independent bit flags. The
 * five-argument constructor is expected to report static IPv4 only, while the longer constructor
 * takes a mode mask and a prefix length. The test also checks the text forms of the MAC and IP
 * addresses.
 */
package com.valtarex.protocols.aidp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class AidpDiscoverInfoTest
{
    @Test
    void supportedModesAreBits() throws Exception
    {
        MacAddress mac = new MacAddress(new byte[] { 0, 0x1a, 0x2b, 0x3c, 0x4d, (byte)0xef });
        IpAddress ip = new IpAddress(InetAddress.getByName("192.0.2.7"));
        AidpDiscoverInfo plain = new AidpDiscoverInfo(7, mac, ip, ip, ip);
        assertTrue(plain.isStaticIpv4Supported());
        assertFalse(plain.isDyanmicIpv4Supported() || plain.isStaticIpv6Supported() || plain.isDyanmicIpv6Supported());

        // MODE_DYNAMIC_IPV4 | MODE_STATIC_IPV6 sets two bits, so exactly those two getters must
        // answer true, and static IPv4 is not implied.
        AidpDiscoverInfo info = new AidpDiscoverInfo(7, mac, ip, ip, ip, "device", 48,
            AidpDiscoverInfo.MODE_DYNAMIC_IPV4 | AidpDiscoverInfo.MODE_STATIC_IPV6);
        assertFalse(info.isStaticIpv4Supported());
        assertTrue(info.isDyanmicIpv4Supported());
        assertTrue(info.isStaticIpv6Supported());
        assertFalse(info.isDyanmicIpv6Supported());
        assertEquals(48, info.getNetworkPrefixLength());
        assertEquals("00:1a:2b:3c:4d:ef", info.getMacAddress().toString());
        assertEquals("192.0.2.7", info.getIpAddress().toString());
    }
}
