/*
 * Holds raw bytes under the OCTET STRING, IpAddress or Opaque tag and writes them unchanged as the
 * value field, so the value size is simply the byte count. Decoding replaces the bytes with
 * exactly length bytes from the stream, and only IpAddress changes how the bytes read as text.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ASN.1 OCTET STRING, or one of the SNMP application types that encode
 * bytes: IpAddress and Opaque.
 */
public class AsnOctetString extends AsnObject
{
    public static final int OCTET_STRING = 0x04;
    public static final int IP_ADDRESS = 0x40;
    public static final int OPAQUE = 0x44;

    private byte[] value;

    public AsnOctetString(String value)
    {
        // getBytes() uses the platform default charset, and the tag is always OCTET_STRING.
        this(value.getBytes());
    }

    public AsnOctetString(byte[] value)
    {
        this(OCTET_STRING, value);
    }

    public AsnOctetString(int tag, byte[] value)
    {
        super(tag);
        this.value = value;
    }

    // for decoding
    AsnOctetString(int tag)
    {
        // An empty array lets size and text calls work before decodeValue replaces it.
        this(tag, new byte[0]);
    }

    public byte[] getBytes()
    {
        return value;
    }

    public int getSizeOfValueField()
    {
        return value.length;
    }

    public void encodeValue(DataOutputStream output) throws IOException
    {
        output.write(value);
    }

    public void decodeValue(DataInputStream input, int length) throws IOException
    {
        value = new byte[length];
        input.readFully(value);
    }

    /**
     * @return the bytes as text; an IpAddress as its dotted numbers.
     */
    public String getStringValue()
    {
        if (tag != IP_ADDRESS)
            return new String(value);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
                text.append('.');
            // Masking turns the signed byte -64 into 192, so bytes {-64, -88, 0, 1} read as
            // 192.168.0.1.
            text.append(value[i] & 0xFF);
        }
        return text.toString();
    }
}
