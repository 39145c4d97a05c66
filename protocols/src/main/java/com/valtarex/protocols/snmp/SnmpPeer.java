package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * An SNMP agent: its address, the communities to read and to write with, and
 * how long to wait for each try of a request and how often to try again.
 */
public class SnmpPeer
{
    /**
     * The privacy protocols of SNMPv3 by the names a target address gives them.
     */
    public enum enumSNMPv3PrivType
    {
        /**
         * The strings have no underscore, so valueOf("AES128") throws. Map such text through
         * getValue instead.
         */
        AES_128("AES128"), AES_192("AES192"), AES_256("AES256");

        private final String value;

        enumSNMPv3PrivType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private InetAddress address;
    private String readCommunity;
    private String writeCommunity;
    private int timeout;
    private int retries;

    /**
     * @param timeout milliseconds to wait for each try.
     * @param retries how many times to try again after the first try.
     */
    public SnmpPeer(InetAddress address, String readCommunity, String writeCommunity, int timeout, int retries)
    {
        // Nothing is checked: null addresses or communities and negative numbers are kept as
        // given. With timeout 2000 and retries 2, a request makes up to 3 tries and may wait 6000
        // ms.
        this.address = address;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.timeout = timeout;
        this.retries = retries;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getReadCommunity()
    {
        return readCommunity;
    }

    public String getWriteCommunity()
    {
        return writeCommunity;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getRetries()
    {
        return retries;
    }
}
