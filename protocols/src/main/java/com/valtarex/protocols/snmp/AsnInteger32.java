package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER, or one of the SNMP application types that encode an
 * integer: Counter32, Gauge32 (Unsigned32), TimeTicks and Counter64. The
 * application types are unsigned.
 */
public class AsnInteger32 extends AsnObject
{
    public static final int INTEGER = 0x02;
    public static final int COUNTER32 = 0x41;
    public static final int GAUGE32 = 0x42;
    public static final int TIMETICKS = 0x43;
    public static final int COUNTER64 = 0x46;

    private BigInteger value = BigInteger.ZERO;

    public AsnInteger32(int value)
    {
        super(INTEGER);
        this.value = BigInteger.valueOf(value);
    }

    /**
     * An integer under one of the tags above.
     */
    public AsnInteger32(int tag, long value)
    {
        super(tag);
        this.value = BigInteger.valueOf(value);
    }

    public int getIntegerValue()
    {
        return value.intValue();
    }

    public long getLongValue()
    {
        return value.longValue();
    }

    public int getSizeOfValueField()
    {
        // BigInteger gives two's complement bytes, so an unsigned value with its top bit set gains
        // a leading zero byte. Counter32 4294967295 takes five bytes: 00 FF FF FF FF.
        return value.toByteArray().length;
    }

    public void encodeValue(DataOutputStream output) throws IOException
    {
        output.write(value.toByteArray());
    }

    public void decodeValue(DataInputStream input, int length) throws IOException, ExceptionSnmpInvalidMessage
    {
        // An empty value field holds no integer.
        if (length == 0)
            throw new ExceptionSnmpInvalidMessage();
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        // INTEGER is signed and the application types are unsigned. The single byte FF reads as -1
        // under INTEGER and as 255 under Counter32.
        value = tag == INTEGER ? new BigInteger(bytes) : new BigInteger(1, bytes);
    }

    public String getStringValue()
    {
        return value.toString();
    }
}
