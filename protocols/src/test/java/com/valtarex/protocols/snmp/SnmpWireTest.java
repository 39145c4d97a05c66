/*
 * Tests that go over the wire to the agent SnmpAgent provides, using SnmpHelper's get, getNext and
 * set and SNMPv3Provider's authenticated, encrypted get. Each test builds a VarBindList of OIDs,
 * sends it to SnmpAgent.PEER or another peer, and checks the values, tags, error status and error
 * index of the reply. Together the tests need an agent with a writable sysContact and a v3 user
 * named v3user with the passwords given here.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.AuthSHA;

@ExtendWith(SnmpAgent.class)
class SnmpWireTest
{
    /**
     * These are the instances of sysDescr, sysUpTime and sysContact in the MIB-II system group.
     */
    static final int[] SYS_DESCR = { 1, 3, 6, 1, 2, 1, 1, 1, 0 };
    static final int[] SYS_UPTIME = { 1, 3, 6, 1, 2, 1, 1, 3, 0 };
    static final int[] SYS_CONTACT = { 1, 3, 6, 1, 2, 1, 1, 4, 0 };

    /**
     * Every binding carries a NULL value, which is the form a request takes before the agent fills
     * in the values.
     */
    static VarBindList list(int[]... oids)
    {
        VarBindList list = new VarBindList();
        for (int[] oid : oids)
            list.addVarBind(new VarBind(new AsnObjectIdentifier(oid), new AsnNull()));
        return list;
    }

    @Test
    void getReturnsTheAgentsValues() throws Exception
    {
        // The reply keeps the order of the request, so binding 0 holds sysDescr and binding 1
        // holds sysUpTime.
        SnmpResponse response = SnmpHelper.get(list(SYS_DESCR, SYS_UPTIME), SnmpAgent.PEER);
        assertFalse(response.hasError());
        VarBind descr = response.getVarBindList().varbindAt(0);
        VarBind uptime = response.getVarBindList().varbindAt(1);
        assertEquals("1.3.6.1.2.1.1.1.0", descr.getOidName().getStringValue());
        assertEquals(AsnOctetString.OCTET_STRING, descr.getAsnObject().getTag());
        assertFalse(descr.getAsnObject().getStringValue().isEmpty());
        // TimeTicks are modelled as AsnInteger32 with the TIMETICKS tag, which is why the cast
        // that follows holds.
        assertEquals(AsnInteger32.TIMETICKS, uptime.getAsnObject().getTag());
        assertTrue(((AsnInteger32)uptime.getAsnObject()).getLongValue() >= 0);
    }

    @Test
    void getNextReturnsTheFollowingObject() throws Exception
    {
        // 1.3.6.1.2.1.1 is the system group itself, not an instance, so the next object after it
        // is sysDescr.0.
        SnmpResponse response = SnmpHelper.getNext(list(new int[] { 1, 3, 6, 1, 2, 1, 1 }), SnmpAgent.PEER);
        assertFalse(response.hasError());
        assertEquals("1.3.6.1.2.1.1.1.0", response.getVarBindList().varbindAt(0).getOidName().getStringValue());
    }

    @Test
    void setChangesTheAgentsValue() throws Exception
    {
        // nanoTime makes the value differ from any earlier run's, so reading it back proves that
        // this set changed it.
        String contact = "contact-" + System.nanoTime();
        VarBindList set = new VarBindList();
        set.addVarBind(new VarBind(new AsnObjectIdentifier(SYS_CONTACT), new AsnOctetString(contact)));
        assertFalse(SnmpHelper.set(set, SnmpAgent.PEER).hasError());

        SnmpResponse response = SnmpHelper.get(list(SYS_CONTACT), SnmpAgent.PEER);
        assertEquals(contact, response.getVarBindList().varbindAt(0).getAsnObject().getStringValue());
    }

    @Test
    void getOfAnUnknownObjectFailsWithItsIndex()
    {
        SnmpResponse response = SnmpHelper.get(list(SYS_DESCR, new int[] { 1, 3, 6, 1, 2, 1, 1, 99, 0 }),
            SnmpAgent.PEER);
        assertTrue(response.hasError());
        assertEquals(SnmpErrorStatus.NOSUCHNAME, response.getErrorStatus());
        // SNMP counts the error index from 1, so the unknown second binding reports 2.
        assertEquals(2, response.getErrorIndex());
    }

    @Test
    void getWithoutAnAgentTimesOutAfterItsRetries()
    {
        long start = System.currentTimeMillis();
        SnmpResponse response = SnmpHelper.get(list(SYS_DESCR), SnmpAgent.peer("127.0.0.2", 300, 2));
        assertEquals(SnmpErrorStatus.TIMEOUT, response.getErrorStatus());
        assertTrue(System.currentTimeMillis() - start >= 800);
    }

    @Test
    void snmpV3ProviderGetsWithAuthenticationAndPrivacy() throws Exception
    {
        ArrayList<String> oids = new ArrayList<String>(List.of("1.3.6.1.2.1.1.1.0"));
        // snmpd.conf must define this user with SHA authentication and AES-128 privacy under these
        // passwords.
        SNMPv3SecureTargetAddress target = new SNMPv3SecureTargetAddress("127.0.0.1", oids, PDU.GET, 3, "v3user",
            "v3user", "authpassword", "privpassword", "SHA", SnmpPeer.enumSNMPv3PrivType.AES_128.getValue());
        // the default protocol, port and authentication names are hidden: the caller sets its own
        target.setProtocol("udp:");
        // With the host between them, these pieces form SNMP4J's udp:host/port address form.
        target.setPort("/161");
        target.setAuthID(AuthSHA.ID);
        SNMPv3Provider provider = new SNMPv3Provider();
        try
        {
            ResponseEvent event = provider.sentEvent(target, null);
            PDU response = event.getResponse();
            assertNotNull(response);
            assertEquals(0, response.getErrorStatus());
            assertEquals("1.3.6.1.2.1.1.1.0", response.get(0).getOid().toString());
            assertFalse(response.get(0).getVariable().toString().isEmpty());
            // A second get on the same provider checks that it can send again after its first
            // request.
            assertEquals(0, provider.sentEvent(target, null).getResponse().getErrorStatus());
        }
        finally
        {
            provider.disconnect();
        }
        // The pause gives SNMP4J's UDP listener thread time to end after disconnect, so the check
        // that follows sees no thread left over.
        Thread.sleep(200);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().startsWith("DefaultUDPTransportMapping")));
    }
}
