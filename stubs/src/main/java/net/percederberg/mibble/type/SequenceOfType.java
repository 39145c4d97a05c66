/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/**
 * A SEQUENCE OF type: the syntax of a table.
 */
public class SequenceOfType extends MibType
{
    public SequenceOfType()
    {
        super(null);
    }

    // a table has no constraint
    public Constraint getConstraint()
    {
        // Fixed null; mibble returns the declared constraint.
        return null;
    }
}
