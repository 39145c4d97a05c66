/*
 * Tests MIB loading, name resolution, value conversion and SNMP access against an agent supplied
 * by the SnmpAgent extension. The test MIB is loaded once before any test, and node looks names up
 * from one shared root. Set tests write through SnmpMibAccess and read back with a plain SNMP get.
 * The walk test puts a UDP relay in front of the agent to force tooBig answers.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(SnmpAgent.class)
class MibTest
{
    /**
     * Every test resolves names from this one root.
     */
    static MibNode root = MibNode.getRoot();

    @BeforeAll
    static void loadTheTestMib() throws Exception
    {
        // Must run before any node lookup, which is why it sits in @BeforeAll.
        MibbleLoader.loadMib(new File(MibTest.class.getResource("/mibs").toURI()));
    }

    static MibNode node(String name) throws Exception
    {
        // A key without an index resolves to the named node, and a name the tree lacks throws
        // ExceptionUnknownMibName.
        return MibLookupKey.nodeOf(new MibLookupKey(root, name, null));
    }

    static String contact() throws Exception
    {
        // Reads sysContact.0 with an ordinary SNMP get, apart from SnmpMibAccess, so set tests see
        // what the agent really stored.
        return SnmpHelper.get(SnmpWireTest.list(SnmpWireTest.SYS_CONTACT), SnmpAgent.PEER).getVarBindList()
            .varbindAt(0).getAsnObject().getStringValue();
    }

    @Test
    void loaderFillsTheTreeFromTheMibFile() throws Exception
    {
        assertTrue(Mib.getAllMibs().containsKey("VALTAREX-TEST-MIB"));
        MibNode sysContact = node("sysContact");
        assertArrayEquals(new int[] { 1, 3, 6, 1, 2, 1, 1, 4 }, sysContact.getOidValue());
        assertTrue(sysContact.getMibs().contains("VALTAREX-TEST-MIB"));
        assertTrue(sysContact.isReadable() && sysContact.isWritable());
        assertTrue(node("sysDescr").isReadable() && !node("sysDescr").isWritable());
        assertEquals(3, sysContact.getType());
        assertEquals("DisplayString", sysContact.getTypeSymbol());
        assertEquals(3, sysContact.getStatus());
        assertEquals("The contact person for this node.", sysContact.getDescription());
        // The constraint lists are compared by equality, so the size range must come out as
        // exactly one ByteArrayLengthMibConstraint(0, 255).
        assertEquals(List.of(new ByteArrayLengthMibConstraint(0, 255)), sysContact.getConstraints());

        assertEquals(5, node("testTable").getType());
        assertEquals(4, node("testEntry").getType());
        assertEquals(List.of(node("testIndex")), node("testEntry").getIndexes());
        assertEquals(List.of(new IntRangeMibConstraint(1, 100)), node("testIndex").getConstraints());
        assertEquals(1, node("testMode").getType());
        // Named values map a label to its number as text, here auto to "2".
        assertEquals("2", node("testMode").getNamedValues().get("auto"));
        assertEquals(4, node("testLevel").getStatus());
        assertEquals(List.of(new ByteArrayLengthMibConstraint(1, 8)), node("testLabel").getConstraints());
        // A fixed size is a range with equal bounds, 6 to 6.
        assertEquals(List.of(new ByteArrayLengthMibConstraint(6, 6)), node("testAddress").getConstraints());
        assertFalse(node("testIndex").isReadable());
    }

    @Test
    void loaderReportsAMibWithErrors(@TempDir File dir) throws Exception
    {
        File broken = new File(dir, "BROKEN-MIB.txt");
        // The syntax names a type that is defined nowhere, so loading must throw IOException.
        Files.writeString(broken.toPath(), "BROKEN-MIB DEFINITIONS ::= BEGIN\n"
            + "brokenObject OBJECT-TYPE SYNTAX NoSuchType MAX-ACCESS read-only STATUS current\n"
            + "  DESCRIPTION \"x\" ::= { iso 3 6 1 4 1 99999 9 }\nEND\n");
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(broken));
    }

    @Test
    void mibAccessSetsTheAgentsValuesByName() throws Exception
    {
        SnmpMibAccess access = new SnmpMibAccess(SnmpAgent.PEER);
        // The value is unique per run, so a value left by an earlier run cannot satisfy the check.
        String contact = "by-name-" + System.nanoTime();
        // Instance names carry their index in brackets, with [0] as the scalar instance.
        access.set("sysContact[0]", contact);
        assertEquals(contact, contact());

        // The map form nests values under a parent name, so one call sets both sysContact[0] and
        // sysLocation[0] under system.
        Map system = new HashMap();
        system.put("sysContact[0]", contact + "-map");
        system.put("sysLocation[0]", "rack 7");
        Map values = new HashMap();
        values.put("system", system);
        access.set(values);
        assertEquals(contact + "-map", contact());
        // sysLocation.0 is read back by its numeric OID.
        assertEquals("rack 7", SnmpHelper.get(SnmpWireTest.list(new int[] { 1, 3, 6, 1, 2, 1, 1, 6, 0 }),
            SnmpAgent.PEER).getVarBindList().varbindAt(0).getAsnObject().getStringValue());

        // Each failing set must throw SnmpOperationException and leave the stored contact
        // unchanged. The three cases are 256 characters past the 0..255 size, an unknown name, and
        // the read-only sysDescr.
        assertThrows(SnmpOperationException.class, () -> access.set("sysContact[0]", "x".repeat(256)));
        assertThrows(SnmpOperationException.class, () -> access.set("sysNoSuchThing[0]", "x"));
        assertThrows(SnmpOperationException.class, () -> access.set("sysDescr[0]", "read only"));
        assertEquals(contact + "-map", contact());
    }

    @Test
    void aWalkTooBigForTheAgentIsSplitBetweenItsCursors() throws Exception
    {
        // a relay on 127.0.0.3:161 answers tooBig to a request of several varbinds and hands the others to the agent
        List sizes = new ArrayList();
        try (DatagramSocket relay = new DatagramSocket(new InetSocketAddress("127.0.0.3", 161));
            DatagramSocket agent = new DatagramSocket())
        {
            Thread thread = new Thread(() -> {
                try
                {
                    byte[] buffer = new byte[1500];
                    while (true)
                    {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        relay.receive(packet);
                        AsnSequence message = (AsnSequence)AsnTest.decode(Arrays.copyOf(buffer, packet.getLength()));
                        AsnSequence pdu = (AsnSequence)message.asnobjectAt(2, AsnSequence.GET_NEXT_REQUEST);
                        AsnSequence varbinds = (AsnSequence)pdu.asnobjectAt(3, AsnSequence.SEQUENCE);
                        sizes.add(varbinds.size());
                        DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
                        // A request with more than one varbind gets a GET_RESPONSE with error
                        // status 1 and error index 0 that returns its varbinds. The version and
                        // community are copied from the request.
                        if (varbinds.size() > 1)
                        {
                            AsnSequence tooBig = new AsnSequence(AsnSequence.GET_RESPONSE);
                            tooBig.add(pdu.asnobjectAt(0, AsnInteger32.INTEGER));
                            tooBig.add(new AsnInteger32(1));
                            tooBig.add(new AsnInteger32(0));
                            tooBig.add(varbinds);
                            AsnSequence reply = new AsnSequence();
                            reply.add(message.asnobjectAt(0, AsnInteger32.INTEGER));
                            reply.add(message.asnobjectAt(1, AsnOctetString.OCTET_STRING));
                            reply.add(tooBig);
                            answer.setData(AsnTest.encode(reply));
                        }
                        else
                        {
                            // A single-varbind request goes to the agent, and the agent's answer
                            // is sent back unchanged to the requester's address.
                            agent.send(new DatagramPacket(buffer, packet.getLength(), InetAddress.getByName("127.0.0.1"), 161));
                            agent.receive(answer);
                        }
                        relay.send(new DatagramPacket(answer.getData(), answer.getLength(), packet.getSocketAddress()));
                    }
                }
                catch (Exception closed)
                {
                }
            });
            thread.setDaemon(true);
            thread.start();
            SnmpMibAccess access = new SnmpMibAccess(SnmpAgent.peer("127.0.0.3", 1000, 0));
            // Both names first go out in one request. After the tooBig answer they go one at a
            // time, which gives request sizes 2, 1, 1.
            assertTrue(access.get(Set.of("testMode", "testLevel")).isEmpty());
            assertEquals(List.of(2, 1, 1), sizes);
        }
    }

    @Test
    void namesResolveAgainstTheTree() throws Exception
    {
        MibLookupKey dotted = new MibLookupKey(root, "system.sysContact[0]", null);
        // A dotted path is followed child by child, and the bracketed index becomes the last arc,
        // giving 1.3.6.1.2.1.1.4.0.
        assertEquals("1.3.6.1.2.1.1.4.0", MibLookupKey.identifierOf(dotted).getStringValue());
        assertEquals("sysContact", MibLookupKey.nodeOf(dotted).getName());
        assertFalse(MibLookupKey.isSubtree(dotted));

        MibLookupKey numeric = new MibLookupKey(root, "1.3.6.1.2.1.1.4.0", null);
        assertEquals("sysContact", MibLookupKey.nodeOf(numeric).getName());
        assertFalse(MibLookupKey.isSubtree(numeric));
        // A row key names a column relative to the entry node and passes its index separately, and
        // the index is appended as arc 7.
        MibLookupKey row = new MibLookupKey(node("testEntry"), "testMode", "7");
        assertEquals("1.3.6.1.4.1.99999.1.1.1.2.7", MibLookupKey.identifierOf(row).getStringValue());
        // A key may start from an OID, with the rest given as numeric arcs relative to it.
        MibLookupKey fromOid = new MibLookupKey(new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1 }), "4.0", null);
        assertEquals("sysContact", MibLookupKey.nodeOf(fromOid).getName());

        // Each malformed name must be rejected when the key is built: an unknown name, an
        // unclosed, non-numeric or empty index, an unknown child, and a non-numeric arc.
        for (String bad : new String[] { "noSuchObject", "sysContact[0", "sysContact[x]", "sysContact.noSuch",
            "1.3.x", "sysContact[]" })
            assertThrows(ExceptionUnknownMibName.class, () -> new MibLookupKey(root, bad, null), bad);

        MibLookupKey system = new MibLookupKey(root, "system", null);
        MibLookupKey sysContact = new MibLookupKey(root, "sysContact", null);
        assertTrue(MibLookupKey.isSubtree(system));
        AsnObjectIdentifier instance = new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 4, 0 });
        // suffixOf gives an instance's name relative to the key. From system it returns the child
        // name and index, and from sysContact just the index. An OID under another node, or the
        // node itself without an instance, yields null.
        assertEquals("sysContact[0]", MibLookupKey.suffixOf(system, instance));
        assertEquals("[0]", MibLookupKey.suffixOf(sysContact, instance));
        assertNull(MibLookupKey.suffixOf(sysContact, new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 })));
        assertNull(MibLookupKey.suffixOf(sysContact, new AsnObjectIdentifier(new int[] { 1, 3, 6, 1, 2, 1, 1, 4 })));

        List keys = new ArrayList(List.of(new MibLookupKey(root, "testMode", null), sysContact, system));
        // Sorting must put system before its child sysContact and testMode last, consistent with
        // OID order.
        Collections.sort(keys);
        assertEquals(List.of(system, sysContact, keys.get(2)), keys);
    }

    @Test
    void valuesConvertByTheirNodes() throws Exception
    {
        MibNode mode = node("testMode");
        MibNode level = node("testLevel");
        MibNode label = node("testLabel");
        // Enumerations convert both ways. The label auto and the number 1 both become integers,
        // and integer 2 maps back to auto.
        assertEquals(2, ((AsnInteger32)AsnMibConversionHelper.convertFromJavaToAsn("auto", mode)).getIntegerValue());
        assertEquals(1, ((AsnInteger32)AsnMibConversionHelper.convertFromJavaToAsn(Integer.valueOf(1), mode))
            .getIntegerValue());
        assertEquals("auto", AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(2), mode));
        assertEquals(Integer.valueOf(7), AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(7), level));
        // With no node, a TimeTicks value still converts by its tag, to a Long.
        assertEquals(Long.valueOf(3908),
            AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(AsnInteger32.TIMETICKS, 3908), null));
        assertEquals("label", AsnMibConversionHelper.convertFromAsnToJava(
            AsnMibConversionHelper.convertFromJavaToAsn("label", label), label));

        // Errors differ by cause: a label or number outside the enumeration, text for an integer
        // column, a number out of range, a testLabel string outside 1 to 8 bytes, and a value the
        // node's syntax cannot take, including any value for a table node.
        assertThrows(ExceptionBadEnumValue.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("fast", mode));
        assertThrows(ExceptionBadEnumValue.class, () -> AsnMibConversionHelper.convertFromJavaToAsn(Integer.valueOf(5), mode));
        assertThrows(ExceptionVarBindInvalidSyntax.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("high", level));
        assertThrows(ExceptionAsnBadValue.class, () -> AsnMibConversionHelper.convertFromJavaToAsn(Integer.valueOf(11), level));
        assertThrows(ExceptionAsnBadValue.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("", label));
        assertThrows(ExceptionAsnBadValue.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("123456789", label));
        assertThrows(ExceptionVarBindIncompatibleSyntax.class,
            () -> AsnMibConversionHelper.convertFromJavaToAsn(Integer.valueOf(1), label));
        assertThrows(ExceptionVarBindIncompatibleSyntax.class,
            () -> AsnMibConversionHelper.convertFromJavaToAsn("x", node("testTable")));
    }
}
