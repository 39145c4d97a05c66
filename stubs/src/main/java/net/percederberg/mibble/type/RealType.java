/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/**
 * A REAL type. SNMP MIBs have none: the parser makes no such type.
 */
public class RealType extends MibType
{
    private RealType()
    {
        super(null);
    }
}
