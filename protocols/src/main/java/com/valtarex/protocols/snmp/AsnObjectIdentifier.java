package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ASN.1 OBJECT IDENTIFIER. The first two arcs are encoded in one
 * subidentifier (40 * first + second); each subidentifier is written in
 * base 128, the high bit set on all but its last byte.
 */
public class AsnObjectIdentifier extends AsnObject
{
    public static final int OBJECT_IDENTIFIER = 0x06;

    private int[] value;

    public AsnObjectIdentifier(int[] value)
    {
        super(OBJECT_IDENTIFIER);
        this.value = value;
    }

    // for decoding: no value until it is decoded
    AsnObjectIdentifier()
    {
        super(OBJECT_IDENTIFIER);
    }

    public int[] getOidValue()
    {
        return value;
    }

    public int getSizeOfValueField()
    {
        int size = 0;
        for (int i = 0; i < value.length; i++)
        {
            if (i == 1)
                continue;
            size += getSizeOfSubidentifier(subidentifierAt(i));
        }
        return size;
    }

    public void encodeValue(DataOutputStream output) throws IOException
    {
        for (int i = 0; i < value.length; i++)
        {
            if (i == 1)
                continue;
            long subidentifier = subidentifierAt(i);
            // 200 is 1 * 128 + 72, so it is written as 0x81 0x48: the high bit on every byte but
            // the last.
            for (int shift = 7 * (getSizeOfSubidentifier(subidentifier) - 1); shift > 0; shift -= 7)
            {
                output.writeByte(0x80 | (int)((subidentifier >>> shift) & 0x7F));
            }
            output.writeByte((int)(subidentifier & 0x7F));
        }
    }

    public void decodeValue(DataInputStream input, int length) throws IOException, ExceptionSnmpInvalidMessage
    {
        // An encoded identifier needs at least one subidentifier.
        if (length == 0)
            throw new ExceptionSnmpInvalidMessage();
        // Each byte ends at most one subidentifier and only the first splits into two arcs, so
        // length + 1 slots always suffice.
        int[] arcs = new int[length + 1];
        int count = 0;
        long subidentifier = 0;
        for (int i = 0; i < length; i++)
        {
            int b = input.readUnsignedByte();
            subidentifier = (subidentifier << 7) | (b & 0x7F);
            if ((b & 0x80) != 0)
            {
                // A last byte with the high bit still set means the subidentifier is cut off.
                if (i == length - 1)
                    throw new ExceptionSnmpInvalidMessage();
                continue;
            }
            if (count == 0)
            {
                // The first arc is at most 2: 43 gives 1.3, 88 gives 2.8, and 120 gives 2.40.
                int first = (int)Math.min(subidentifier / 40, 2);
                arcs[count++] = first;
                arcs[count++] = (int)(subidentifier - 40L * first);
            }
            else
            {
                // The cast keeps the low 32 bits; dotted prints them unsigned.
                arcs[count++] = (int)subidentifier;
            }
            subidentifier = 0;
        }
        value = new int[count];
        System.arraycopy(arcs, 0, value, 0, count);
    }

    /**
     * @return the arcs as dotted numbers, e.g. 1.3.6.1.2.1.1.1.0
     * @throws ExceptionNoValue if the identifier has no value yet.
     */
    public String getStringValue() throws ExceptionNoValue
    {
        if (value == null)
            throw new ExceptionNoValue();
        return dotted(value, 0);
    }

    /**
     * @return the arcs from the index <code>from</code> on as dotted unsigned numbers.
     */
    static String dotted(int[] arcs, int from)
    {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < arcs.length; i++)
        {
            if (i > from)
                text.append('.');
            // The mask prints the stored int unsigned, so -1 prints as 4294967295.
            text.append(arcs[i] & 0xFFFFFFFFL);
        }
        return text.toString();
    }

    // the subidentifier written at arc i: the first holds the first two arcs
    private long subidentifierAt(int i)
    {
        if (i > 0)
            return value[i] & 0xFFFFFFFFL;
        // An identifier of one arc encodes as 40 times that arc.
        return 40L * value[0] + (value.length > 1 ? value[1] & 0xFFFFFFFFL : 0);
    }

    private static int getSizeOfSubidentifier(long subidentifier)
    {
        // 127 needs 1 byte, 128 needs 2, 16384 needs 3.
        int size = 1;
        while ((subidentifier >>>= 7) != 0)
            size++;
        return size;
    }
}
