/*
 * Sends one SNMP request to an agent through SNMP4J and returns the synchronous response event.
 * sentEvent turns an SNMPv3TargetAddress into an address string. createTarget then closes any
 * earlier session, opens a new UDP transport and Snmp session kept in the snmp field, and builds
 * either a USM user target for version 3 or a community target for other versions. sendRequest
 * builds a PDU suited to that target and sends it through the session. Each call replaces the
 * shared session, and disconnect closes the one left by the last call.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv3Provider
{
    /**
     * Constants USMSTATS
     */
    private static final OID usmWrongDigestsOid = new OID(SnmpConstants.usmStatsWrongDigests);
    private static final OID usmUnknownUserNamesOid = new OID(SnmpConstants.usmStatsUnknownUserNames);
    private static final OID usmUnsupportedSecLevelsOid = new OID(SnmpConstants.usmStatsUnsupportedSecLevels);

    /**
     * Session.
     */
    private Snmp snmp = null;

    /**
     * Target address.
     */
    private SNMPv3TargetAddress targetAddress;

    /**
     * Return target address.
     *
     * @return snmpTargetAddress.
     */
    public SNMPv3TargetAddress getTargetAddress()
    {
        return targetAddress;
    }

    /**
     * Set target address.
     *
     * @param targetAddress
     */
    public void setTargetAddress(SNMPv3TargetAddress targetAddress)
    {
        this.targetAddress = targetAddress;
    }

    /**
     * Send the snmp request.
     *
     * @param snmpTargetAddress
     *            - SNMPv3TargetAddress object containing parameters to send.
     * @param varBinds
     *            List<VariableBinding>.
     * @return ResponseEvent
     * @throws IOException
     */
    public ResponseEvent sentEvent(SNMPv3TargetAddress snmpTargetAddress,
            List<VariableBinding> varBinds)
        throws IOException
    {
        /* Create target for given address */
        String address = buildAddressKey(snmpTargetAddress);
        // The target must be built first, because createTarget also creates the snmp session that
        // sendRequest sends through; this method works from its argument, not from the
        // targetAddress field.
        Target target = this.createTarget(address, snmpTargetAddress);

        /* Create request for given address */
        return sendRequest(snmpTargetAddress.getOid(), target, snmpTargetAddress
                .getPduType(), varBinds);

    }

    /**
     * Create Target.
     *
     * @param address
     * @param snmpTargetAddress
     * @throws IOException
     * @return Target
     */
    private Target createTarget(String address, SNMPv3TargetAddress snmpTargetAddress)
        throws IOException
    {

        // Parsed from the protocol, IP and port string made by buildAddressKey, before the earlier
        // session is closed.
        Address targetAddress = GenericAddress.parse(address);

        Target target = null;
        /** The session of an earlier request is closed before a new one starts */
        disconnect();
        /** Creating Transport */
        TransportMapping transport = new DefaultUdpTransportMapping();
        /** Creating Snmp Object with the transport */
        snmp = new Snmp(transport);

        // Versions matching strings[3] take the USM path, and the address object must then be an
        // SNMPv3SecureTargetAddress or the cast below throws ClassCastException; all other version
        // strings go to createCommunityTarget.
        if (snmpTargetAddress.getSnmpVersion().equalsIgnoreCase(strings[3])) {

            /* create a USM with a local engine ID and register it as security model */
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3
                    .createLocalEngineID()), 0);
            // The USM, with a newly generated local engine ID and engine boots 0, is registered in
            // SNMP4J's process-wide SecurityModels singleton, where version 3 message processing
            // looks up its security model.
            SecurityModels.getInstance().addSecurityModel(usm);

            /* create the secure target */
            SNMPv3SecureTargetAddress snmpSecureTargetAddress = (SNMPv3SecureTargetAddress) snmpTargetAddress;
            UsmUser user = createUser(snmpSecureTargetAddress);
            // The user is stored in the USM under getUserName, while the UsmUser and the target
            // are built from getSecurityName.
            usm.addUser(new OctetString(snmpSecureTargetAddress.getUserName()), user);
            target = createUserTarget(targetAddress, snmpSecureTargetAddress);

        } else {
            target = createCommunityTarget(targetAddress, snmpTargetAddress.getSnmpVersion(),
                    snmpTargetAddress.getComunity());
        }

        // listen starts receiving on the UDP transport; it has to run before sendRequest so the
        // synchronous send can receive the reply.
        transport.listen();
        return target;
    }

    /**
     * Create User
     *
     * @param snmpTargetAddress
     * @return User
     */
    private UsmUser createUser(SNMPv3SecureTargetAddress snmpTargetAddress)
    {
        // Only NOAUTH_NOPRIV and AUTH_NOPRIV are tested; every other level falls through to the
        // branch that sets both authentication and privacy.
        UsmUser user = null;
        //No Authentication and No Privacy
        if (SecurityLevel.NOAUTH_NOPRIV == snmpTargetAddress.getSecureLevel()) {
            // Null protocols and passphrases give a user with neither authentication nor privacy.
            user = new UsmUser(new OctetString(snmpTargetAddress.getSecurityName()), null, null,
                    null, null);

        }//Authentication with No Privacy
        else if (SecurityLevel.AUTH_NOPRIV == snmpTargetAddress.getSecureLevel()) {
            user = new UsmUser(new OctetString(snmpTargetAddress.getSecurityName()),
                    snmpTargetAddress.getAuthID(), new OctetString(snmpTargetAddress
                            .getAuthPassword()), null, null);
        }//Authentication with Privacy
        else {
            user = new UsmUser(new OctetString(snmpTargetAddress.getSecurityName()),
                    snmpTargetAddress.getAuthID(), new OctetString(snmpTargetAddress
                            .getAuthPassword()), snmpTargetAddress.getPrivDESID(), new OctetString(
                            snmpTargetAddress.getPrivPassword()));
        }
        return user;
    }

    /**
     * Disconnect method closes the session
     */
    public void disconnect()
    {
        // Does nothing before the first request; a close failure is logged rather than thrown, so
        // createTarget can go on to open a new session, and the field still refers to the closed
        // session.
        if (null != snmp) {
            try {
                snmp.close();
            } catch (IOException e) {
                Trace.logError(strings[2], e.getMessage());
            }
        }
    }

    /**
     * Build Address String.
     *
     * @param snmpTargetAddress
     * @return address string made of protocol, IP and port
     */
    private String buildAddressKey(SNMPv3TargetAddress snmpTargetAddress)
    {
        String key = null;
        String protocol = null;
        String port = null;
        try {
            // A missing or empty protocol or port falls back to the defaults in strings[0] and
            // strings[1]; the IP is used as given, so a null IP is appended as the text null.
            protocol = (null == snmpTargetAddress.getProtocol() || "".equals(snmpTargetAddress
                    .getProtocol())) ? strings[0] : snmpTargetAddress
                    .getProtocol();
            port = (null == snmpTargetAddress.getPort() || "".equals(snmpTargetAddress
                    .getPort())) ? strings[1] : snmpTargetAddress.getPort();
            // The result is the protocol, IP and port in that order, and createTarget passes it to
            // GenericAddress.parse.
            key = protocol + "" + snmpTargetAddress.getIp() + ""
                    + port;
        } finally {
            protocol = null;
            port = null;
        }
        return key;
    }

    /**
     * Create the SNMP Request.
     *
     * @param address
     * @param target
     * @param pduType
     * @param varBinds
     *            List<VariableBinding>
     * @return Response Event object
     */
    private ResponseEvent sendRequest(ArrayList<String> address, Target target, int pduType,
            List<VariableBinding> varBinds)
        throws IOException
    {

        PDU pdu = null;
        try {

            // A null target yields a null event instead of an exception.
            if (null == target) {
                return null;
            }

            /** Checking if is an SNMP v3 Message */
            if (SnmpConstants.version3 == target.getVersion()) {
                // Version 3 targets get a ScopedPDU, which carries the context fields version 3
                // messages use; other versions use a plain PDU.
                pdu = new ScopedPDU();

            } else {
                pdu = new PDU();
            }

            pdu.setType(pduType);
            // SET requests send the caller's bindings with their values; any other type ignores
            // varBinds and builds one binding without a value for each OID string, so a list of
            // two OID strings gives two bindings.
            if (pduType == PDU.SET) {
                pdu.addAll(varBinds);
            } else {
                for (String oid : address) {
                    pdu.add(new VariableBinding(new OID(oid)));
                }
            }

            // A synchronous send: SNMP4J waits for the target's timeout and retries, and on
            // timeout the event's response is null.
            return snmp.send(pdu, target);
        } finally {
            pdu = null;
        }

    }

    /**
     * Creates the community target.
     *
     * @param address
     *            target address
     * @param version
     *            SNMP version name
     * @param community
     *            community
     * @return target
     */
    private CommunityTarget createCommunityTarget(Address address, String version,
            String community)
        throws UnsupportedOperationException
    {
        CommunityTarget target;
        target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setAddress(address);
        // Community targets use fixed settings, 2 retries and a 2000 ms timeout, while user
        // targets take both from the address object.
        target.setRetries(2);
        target.setTimeout(2000);
        // The initial version1 is replaced in every branch that does not throw.
        int snmpVersion = SnmpConstants.version1;
        if (version.equalsIgnoreCase(strings[4])) {
            snmpVersion = SnmpConstants.version1;
        } else if (version.equalsIgnoreCase(strings[5])) {
            snmpVersion = SnmpConstants.version2c;
        } else if (version.equalsIgnoreCase(strings[8])) {
            snmpVersion = SnmpConstants.version2c;
        } else if (version.equalsIgnoreCase(strings[7])) {
            snmpVersion = SnmpConstants.version2c;
        } else {
            throw new UnsupportedOperationException(strings[6] + version);
        }
        target.setVersion(snmpVersion);
        return target;
    }

    /**
     * Generate user specific Destination Target for SNMP V3.
     *
     * @param address
     *            target address
     * @return Target User Target.
     */
    private Target createUserTarget(Address address, SNMPv3SecureTargetAddress snmpTargetAddress)
    {
        UserTarget target = null;

        target = new UserTarget();
        target.setVersion(SnmpConstants.version3);
        target.setSecurityLevel(snmpTargetAddress.getSecureLevel());
        target.setSecurityName(new OctetString(snmpTargetAddress.getSecurityName()));
        // Retries and timeout come from the address object, so version 3 requests can use values
        // other than the fixed community settings.
        target.setRetries(snmpTargetAddress.getRetries());
        target.setTimeout(snmpTargetAddress.getTimeoutMs());
        target.setAddress(address);

        return target;
    }

    /**
     * Public constant built by the same two helpers as the strings table.
     */
    public static final String SNMP_VERSION3 =
        xorToString(xorChars(""));

    /**
     * Versions, defaults and messages used above are looked up by index in this table, built once
     * at class initialization; reordering entries changes which branch each name selects.
     */
    private static final String[] strings = new String[] {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
    };

    /**
     * Only a one-character input is XORed, with 0x05; input of any other length comes back as its
     * plain characters.
     */
    private static char[] xorChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1) {
            out[0] = (char)(0x05 ^ out[0]);
        }
        return out;
    }
    
    private static String xorToString(char[] in) {
        // The position modulo 5 picks the key: 0x30, 0x38, 0x6b, 0x25, 0x05. For example, position
        // 8 gives 8 % 5 = 3, so key 0x25; the array is changed in place and the result is
        // interned.
        for (int i=0, len=in.length; i<len; ++i) {
            switch (i % 5) {
            case 0:
                in[i] = (char)(0x30 ^ in[i]);
                break;
            case 1:
                in[i] = (char)(0x38 ^ in[i]);
                break;
            case 2:
                in[i] = (char)(0x6b ^ in[i]);
                break;
            case 3:
                in[i] = (char)(0x25 ^ in[i]);
                break;
            default:
                in[i] = (char)(0x05 ^ in[i]);
                break;
            }
        }
        return new String(in).intern();
    }
}
