/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.type;

/**
 * One allowed value.
 */
public class ValueConstraint implements Constraint
{
    private final Object value;

    public ValueConstraint(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
