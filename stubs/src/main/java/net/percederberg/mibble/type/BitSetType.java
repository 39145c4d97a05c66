/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;

/**
 * A BITS type, with its named bits and its constraint.
 */
public class BitSetType extends MibType
{
    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public BitSetType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint)
    {
        super(referenceSymbol);
        this.symbols = symbols;
        this.constraint = constraint;
    }

    public MibValueSymbol[] getAllSymbols()
    {
        return symbols;
    }

    public Constraint getConstraint()
    {
        return constraint;
    }
}
