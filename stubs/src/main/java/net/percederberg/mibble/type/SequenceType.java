/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/**
 * A SEQUENCE type: the syntax of a table entry.
 */
public class SequenceType extends MibType
{
    public SequenceType(MibTypeSymbol referenceSymbol)
    {
        super(referenceSymbol);
    }
}
