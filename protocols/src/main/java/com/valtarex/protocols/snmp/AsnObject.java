package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ASN.1 object in the basic encoding rules (BER) as SNMP uses them: a tag
 * byte, a definite length and the value. Subclasses hold the value.
 */
public abstract class AsnObject
{
    public static int flag = 0;
    public static int counter = 0;
    public static int abortFlag = 0;
    public static int checkFlag = 0;

    /** the tag byte this object is encoded with */
    protected int tag;

    protected AsnObject(int tag)
    {
        this.tag = tag;
    }

    public int getTag()
    {
        return tag;
    }

    /**
     * @return the number of bytes of the encoded value, without tag and length.
     */
    public abstract int getSizeOfValueField();

    public abstract void encodeValue(DataOutputStream output) throws IOException;

    /**
     * Reads the value of this object, which takes <code>length</code> bytes.
     */
    public abstract void decodeValue(DataInputStream input, int length)
        throws IOException, ExceptionSnmpInvalidMessage;

    /**
     * @return the value as text.
     * @throws ExceptionNoValue if the object holds no value yet.
     */
    public abstract String getStringValue() throws ExceptionNoValue;

    public void encodeTag(DataOutputStream output) throws IOException
    {
        output.writeByte(tag);
    }

    /**
     * Writes the whole object: tag, length and value.
     */
    public void encode(DataOutputStream output) throws IOException
    {
        // The length written comes from getSizeOfValueField, so it must equal the bytes
        // encodeValue writes or a reader will misparse the rest of the message.
        encodeTag(output);
        encodeLength(output, getSizeOfValueField());
        encodeValue(output);
    }

    /**
     * @return the number of bytes of the whole encoded object.
     */
    public int getSize()
    {
        int length = getSizeOfValueField();
        // A 200-byte value takes 1 tag byte, 2 length bytes and the value: 203 bytes.
        return 1 + getSizeOfLength(length) + length;
    }

    /**
     * Writes a length in the definite form: one byte below 128, else a byte
     * 0x80 + n followed by the n bytes of the length.
     */
    public static void encodeLength(DataOutputStream output, int length) throws IOException
    {
        // For 300 this writes 0x82 0x01 0x2C: the leading byte gives the count of length bytes
        // that follow.
        int size = getSizeOfLength(length);
        if (size == 1)
        {
            output.writeByte(length);
            return;
        }
        output.writeByte(0x80 | (size - 1));
        for (int i = size - 2; i >= 0; i--)
        {
            // writeByte keeps the low 8 bits, so each shift emits one byte, the most significant
            // first.
            output.writeByte(length >>> (8 * i));
        }
    }

    /**
     * One leading byte plus one per significant byte: 127 gives 1, 128 gives 2, 65536 gives 4.
     */
    static int getSizeOfLength(int length)
    {
        if (length < 0x80)
            return 1;
        int size = 1;
        while (length != 0)
        {
            size++;
            length >>>= 8;
        }
        return size;
    }

    public static int decodeTag(DataInputStream input) throws IOException
    {
        return input.readUnsignedByte();
    }

    public static int decodeLength(DataInputStream input) throws IOException
    {
        // A first byte of 0x80 alone is the indefinite form, which is not accepted; more than 4
        // bytes cannot fit an int.
        int first = input.readUnsignedByte();
        if (first < 0x80)
            return first;
        int count = first & 0x7F;
        if (count == 0 || count > 4)
            throw new IOException("length of " + count + " bytes");
        int length = 0;
        for (int i = 0; i < count; i++)
        {
            length = (length << 8) | input.readUnsignedByte();
        }
        // Four bytes with the high bit set overflow into a negative int, so they are rejected.
        if (length < 0)
            throw new IOException("length " + length);
        return length;
    }

    /**
     * Reads one whole object (tag, length and value) and returns it as the
     * kind of object its tag names.
     */
    public static AsnObject decode(DataInputStream input) throws IOException, ExceptionSnmpInvalidMessage
    {
        // An unknown tag throws after the length is read but before the value, so the value bytes
        // are still in the stream.
        int tag = decodeTag(input);
        int length = decodeLength(input);
        AsnObject object;
        switch (tag)
        {
            case AsnSequence.SEQUENCE:
            case AsnSequence.GET_REQUEST:
            case AsnSequence.GET_NEXT_REQUEST:
            case AsnSequence.GET_RESPONSE:
            case AsnSequence.SET_REQUEST:
                // This constructor can throw, but every tag that reaches it here passes its check.
                object = new AsnSequence(tag);
                break;
            case AsnInteger32.INTEGER:
            case AsnInteger32.COUNTER32:
            case AsnInteger32.GAUGE32:
            case AsnInteger32.TIMETICKS:
            case AsnInteger32.COUNTER64:
                object = new AsnInteger32(tag, 0);
                break;
            case AsnOctetString.OCTET_STRING:
            case AsnOctetString.IP_ADDRESS:
            case AsnOctetString.OPAQUE:
                object = new AsnOctetString(tag);
                break;
            case AsnObjectIdentifier.OBJECT_IDENTIFIER:
                object = new AsnObjectIdentifier();
                break;
            case AsnNull.NULL:
                object = new AsnNull();
                break;
            default:
                throw new ExceptionSnmpInvalidMessage();
        }
        object.decodeValue(input, length);
        return object;
    }
}
