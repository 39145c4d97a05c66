/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

/**
 * The status of an SNMP object.
 */
public class SnmpStatus
{
    /**
     * No toString here; mibble's constants print their MIB names.
     */
    public static final SnmpStatus MANDATORY = new SnmpStatus();
    public static final SnmpStatus OPTIONAL = new SnmpStatus();
    public static final SnmpStatus CURRENT = new SnmpStatus();
    public static final SnmpStatus DEPRECATED = new SnmpStatus();
    public static final SnmpStatus OBSOLETE = new SnmpStatus();

    private SnmpStatus()
    {
    }
}
