/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * The allowed sizes of a string: value and range constraints.
 */
public class SizeConstraint implements Constraint
{
    private final ArrayList values;

    public SizeConstraint(ArrayList values)
    {
        this.values = values;
    }

    public ArrayList getValues()
    {
        return values;
    }
}
