/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * A union of constraints.
 */
public class CompoundConstraint implements Constraint
{
    private final ArrayList constraints;

    public CompoundConstraint(ArrayList constraints)
    {
        this.constraints = constraints;
    }

    public ArrayList getConstraintList()
    {
        return constraints;
    }
}
