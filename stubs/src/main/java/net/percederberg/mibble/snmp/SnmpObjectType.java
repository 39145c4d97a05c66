/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/**
 * The OBJECT-TYPE of an SNMP object: its access, status, description, table
 * index and syntax.
 */
public class SnmpObjectType extends MibType
{
    private final SnmpAccess access;
    private final SnmpStatus status;
    private final String description;
    private final ArrayList index;
    private final MibType syntax;

    /**
     * @param index the ObjectIdentifierValues of the index columns of a table entry.
     */
    public SnmpObjectType(SnmpAccess access, SnmpStatus status, String description, ArrayList index, MibType syntax)
    {
        super(null);
        this.access = access;
        this.status = status;
        this.description = description;
        this.index = index;
        this.syntax = syntax;
    }

    public SnmpAccess getAccess()
    {
        return access;
    }

    public SnmpStatus getStatus()
    {
        return status;
    }

    public String getDescription()
    {
        return description;
    }

    public ArrayList getIndex()
    {
        return index;
    }

    public MibType getSyntax()
    {
        return syntax;
    }
}
