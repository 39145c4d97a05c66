/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/**
 * A named type of a MIB, e.g. DisplayString.
 */
public class MibTypeSymbol extends MibSymbol
{
    public MibTypeSymbol(String name, Mib mib)
    {
        super(name, mib);
    }
}
