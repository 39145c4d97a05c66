/*
 * Checks BER encoding and decoding of the ASN.1 types used for SNMP. The helpers write an object
 * to bytes, read one back with AsnObject.decode and turn hex text into bytes. Each test then
 * compares encodings with expected byte strings and round-trips them through lengths, signed and
 * unsigned integers, object identifiers and a whole agent response.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class AsnTest
{
    static byte[] encode(AsnObject object) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        object.encode(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static AsnObject decode(byte[] bytes) throws Exception
    {
        return AsnObject.decode(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    static byte[] hex(String text)
    {
        // Prefixing 01 keeps leading zero bytes that BigInteger would drop and keeps the value
        // positive, and the first byte is then cut off. For "00ff", 0x0100ff gives 01 00 ff, and
        // the result is 00 ff.
        byte[] bytes = new BigInteger("01" + text, 16).toByteArray();
        return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    @Test
    void lengthsAndIntegersEncodeAsBerSays() throws Exception
    {
        // Lengths up to 127 fit in one byte. A length of 128 needs the long form 0x81 plus one
        // length byte, and 256 needs 0x82 plus two bytes.
        assertArrayEquals(hex("047f"), java.util.Arrays.copyOf(encode(new AsnOctetString(new byte[127])), 2));
        assertArrayEquals(hex("048180"), java.util.Arrays.copyOf(encode(new AsnOctetString(new byte[128])), 3));
        assertArrayEquals(hex("04820100"), java.util.Arrays.copyOf(encode(new AsnOctetString(new byte[256])), 4));
        assertEquals(256, ((AsnOctetString)decode(encode(new AsnOctetString(new byte[256])))).getBytes().length);

        // Integers use the fewest two's-complement bytes. 128 needs a leading 00 so it does not
        // read as negative, and -129 becomes ff 7f.
        assertArrayEquals(hex("020100"), encode(new AsnInteger32(0)));
        assertArrayEquals(hex("0201ff"), encode(new AsnInteger32(-1)));
        assertArrayEquals(hex("02020080"), encode(new AsnInteger32(128)));
        assertArrayEquals(hex("0202ff7f"), encode(new AsnInteger32(-129)));
        assertArrayEquals(hex("020480000000"), encode(new AsnInteger32(Integer.MIN_VALUE)));
        // An unsigned Counter32 of 0xFFFFFFFF needs a leading zero, which gives five content
        // bytes.
        assertArrayEquals(hex("410500ffffffff"), encode(new AsnInteger32(AsnInteger32.COUNTER32, 0xFFFFFFFFL)));
        assertEquals(-129, ((AsnInteger32)decode(hex("0202ff7f"))).getIntegerValue());
        // an unsigned type read without its leading zero stays positive
        assertEquals(0xFFFFFFFFL, ((AsnInteger32)decode(hex("4104ffffffff"))).getLongValue());
        assertEquals("18446744073709551615", decode(hex("460900ffffffffffffffff")).getStringValue());
    }

    @Test
    void objectIdentifiersEncodeArcsInBase128() throws Exception
    {
        // The first two arcs combine into 40*1+3 = 43 (0x2b). Later arcs use seven bits per byte,
        // with the high bit set on all but the last byte, so 8072 = 63*128+8 becomes bf 08, 128
        // becomes 81 00, and 16384 becomes 81 80 00.
        AsnObjectIdentifier oid = new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 4, 1, 8072, 3, 2, 128, 16383, 16384 });
        byte[] bytes = encode(oid);
        assertArrayEquals(hex("06102b06010401bf0803028100ff7f818000"), bytes);
        assertEquals("1.3.6.1.4.1.8072.3.2.128.16383.16384", decode(bytes).getStringValue());
        assertEquals("2.999.1", decode(encode(new AsnObjectIdentifier(new int[] { 2, 999, 1 }))).getStringValue());
        // The last byte has its high bit set, so the final arc never ends and decoding must fail.
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> decode(hex("06022b81")));
    }

    @Test
    void aResponseFromTheAgentDecodes() throws Exception
    {
        // sysUpTime.0, sysObjectID.0, ipAdEntAddr.127.0.0.1 and ifInOctets.1 as snmpd answered them
        byte[] response = hex("306a02010004067075626c6963a25d020210920201000201003051300e06082b0601020101030043020f44"
            + "301606082b06010201010200060a2b06010401bf0803020a3015060d2b06010201041401017f00000140047f000001"
            + "3010060a2b060102010202010a014102163c");
        AsnSequence message = (AsnSequence)decode(response);
        assertEquals("public", message.asnobjectAt(1, AsnOctetString.OCTET_STRING).getStringValue());
        AsnSequence pdu = (AsnSequence)message.asnobjectAt(2, AsnSequence.GET_RESPONSE);
        assertEquals(4242, ((AsnInteger32)pdu.asnobjectAt(0, AsnInteger32.INTEGER)).getIntegerValue());
        AsnSequence varBinds = (AsnSequence)pdu.asnobjectAt(3, AsnSequence.SEQUENCE);
        assertEquals(4, varBinds.size());
        String[] values = { "3908", "1.3.6.1.4.1.8072.3.2.10", "127.0.0.1", "5692" };
        int[] tags = { AsnInteger32.TIMETICKS, AsnObjectIdentifier.OBJECT_IDENTIFIER, AsnOctetString.IP_ADDRESS,
            AsnInteger32.COUNTER32 };
        for (int i = 0; i < 4; i++)
        {
            AsnObject value = ((AsnSequence)varBinds.asnobjectAt(i, 0)).asnobjectAt(1, 0);
            assertEquals(tags[i], value.getTag());
            assertEquals(values[i], value.getStringValue());
        }
        // Re-encoding the decoded message must reproduce the received bytes exactly. Asking for
        // the wrong tag, or for an index past the end, must throw.
        assertArrayEquals(response, encode(message));
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> message.asnobjectAt(1, AsnInteger32.INTEGER));
        assertThrows(ExceptionSnmpInvalidMessage.class, () -> message.asnobjectAt(3, 0));
    }
}
