package com.valtarex.lib.net;

/**
 * A 6-byte MAC address.
 */
public class MacAddress
{
    private final byte[] bytes;

    /**
     * @param bytes the 6 bytes of the address.
     */
    public MacAddress(byte[] bytes)
    {
        // Copied on the way in and on the way out, so callers cannot change the stored bytes. The
        // length is not checked.
        this.bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return bytes.clone();
    }

    /**
     * @return the bytes in hex, separated by colons, e.g. 00:1a:2b:3c:4d:5e
     */
    @Override
    public String toString()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0)
                text.append(':');
            // OR-ing in 0x100 forces three hex digits, so substring(1) keeps two zero-padded ones.
            // For example, 0x0A gives "10a", then "0a".
            text.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return text.toString();
    }
}
