package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ASN.1 NULL, the value of a varbind in a get or get-next request.
 */
public class AsnNull extends AsnObject
{
    public static final int NULL = 0x05;

    public AsnNull()
    {
        // NULL has an empty value, so it encodes as two bytes: 05 00.
        super(NULL);
    }

    public int getSizeOfValueField()
    {
        return 0;
    }

    public void encodeValue(DataOutputStream output)
    {
    }

    public void decodeValue(DataInputStream input, int length) throws IOException
    {
        // Reads and drops any bytes a peer sent, so the stream stays on the next object.
        input.readFully(new byte[length]);
    }

    public String getStringValue()
    {
        return "";
    }
}
