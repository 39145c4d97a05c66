/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

/**
 * The access of an SNMP object.
 */
public class SnmpAccess
{
    /**
     * No toString here; mibble's constants print their MIB names.
     */
    public static final SnmpAccess READ_ONLY = new SnmpAccess();
    public static final SnmpAccess READ_WRITE = new SnmpAccess();
    public static final SnmpAccess READ_CREATE = new SnmpAccess();
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess();

    private SnmpAccess()
    {
    }
}
