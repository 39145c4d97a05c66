/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

/**
 * A range of allowed values.
 */
public class ValueRangeConstraint implements Constraint
{
    private final Object lowerBound;
    private final Object upperBound;

    public ValueRangeConstraint(Object lowerBound, Object upperBound)
    {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public Object getLowerBound()
    {
        return lowerBound;
    }

    public Object getUpperBound()
    {
        return upperBound;
    }
}
