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
 * An integer type, with its named numbers and its constraint.
 */
public class IntegerType extends MibType
{
    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public IntegerType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint)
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
