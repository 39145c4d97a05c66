package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An ASN.1 SEQUENCE of objects, or an SNMP PDU, which is a sequence under its
 * own tag.
 */
public class AsnSequence extends AsnObject
{
    public static final int SEQUENCE = 0x30;
    public static final int GET_REQUEST = 0xA0;
    public static final int GET_NEXT_REQUEST = 0xA1;
    public static final int GET_RESPONSE = 0xA2;
    public static final int SET_REQUEST = 0xA3;

    private Vector objects = new Vector();

    public AsnSequence()
    {
        super(SEQUENCE);
    }

    /**
     * @param tag 0x30 for a plain sequence, or the tag of a PDU: 0xA0 get,
     *            0xA1 get-next, 0xA2 response, 0xA3 set.
     * @throws ExceptionSnmpInvalidMessage for any other tag.
     */
    public AsnSequence(int tag) throws ExceptionSnmpInvalidMessage
    {
        super(tag);
        // Only 0x30 and 0xA0 to 0xA3 pass; a context tag such as 0xA4 throws.
        if (tag != SEQUENCE && (tag < GET_REQUEST || tag > SET_REQUEST))
            throw new ExceptionSnmpInvalidMessage();
    }

    public void add(AsnObject object)
    {
        objects.add(object);
    }

    public int size()
    {
        return objects.size();
    }

    /**
     * @param index the position of the object.
     * @param tag the tag the object must have, 0 for any.
     * @throws ExceptionSnmpInvalidMessage if there is no such object or its tag differs.
     */
    public AsnObject asnobjectAt(int index, int tag) throws ExceptionSnmpInvalidMessage
    {
        if (index < 0 || index >= objects.size())
            throw new ExceptionSnmpInvalidMessage();
        AsnObject object = (AsnObject)objects.get(index);
        // 0 means any tag; no tag used here is 0.
        if (tag != 0 && object.getTag() != tag)
            throw new ExceptionSnmpInvalidMessage();
        return object;
    }

    public int getSizeOfValueField()
    {
        int size = 0;
        for (int i = 0; i < objects.size(); i++)
        {
            // Each child counts with its own tag and length, so a NULL child adds 2.
            size += ((AsnObject)objects.get(i)).getSize();
        }
        return size;
    }

    public void encodeValue(DataOutputStream output) throws IOException
    {
        for (int i = 0; i < objects.size(); i++)
        {
            ((AsnObject)objects.get(i)).encode(output);
        }
    }

    public void decodeValue(DataInputStream input, int length) throws IOException, ExceptionSnmpInvalidMessage
    {
        // The whole value is read first, so children decode from a bounded buffer; a child that
        // claims more than is left ends with an EOFException instead of reading into the next
        // object.
        byte[] value = new byte[length];
        input.readFully(value);
        DataInputStream objectInput = new DataInputStream(new ByteArrayInputStream(value));
        // Decoding into a used sequence replaces its children instead of appending.
        objects.clear();
        // On a byte array stream, available is exactly the number of bytes left.
        while (objectInput.available() > 0)
        {
            objects.add(AsnObject.decode(objectInput));
        }
    }

    /**
     * Nested sequences print nested braces; a child without a value throws ExceptionNoValue out of
     * here.
     */
    public String getStringValue() throws ExceptionNoValue
    {
        StringBuffer text = new StringBuffer("{");
        for (int i = 0; i < objects.size(); i++)
        {
            if (i > 0)
                text.append(", ");
            text.append(((AsnObject)objects.get(i)).getStringValue());
        }
        return text.append("}").toString();
    }
}
