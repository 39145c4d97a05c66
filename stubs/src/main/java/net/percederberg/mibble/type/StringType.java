/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/**
 * An octet string type, with its size constraint.
 */
public class StringType extends MibType
{
    private final Constraint constraint;

    public StringType(MibTypeSymbol referenceSymbol, Constraint constraint)
    {
        super(referenceSymbol);
        this.constraint = constraint;
    }

    public Constraint getConstraint()
    {
        return constraint;
    }
}
