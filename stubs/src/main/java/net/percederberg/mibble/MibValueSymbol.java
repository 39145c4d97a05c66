/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/**
 * A named value of a MIB: an object identifier with the type of its object,
 * or a named number of an integer or bits type.
 */
public class MibValueSymbol extends MibSymbol
{
    private final Object value;
    private final MibType type;

    public MibValueSymbol(String name, Mib mib, Object value, MibType type)
    {
        super(name, mib);
        this.value = value;
        this.type = type;
    }

    /**
     * @return an ObjectIdentifierValue, or the number of a named number.
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * @return the type of the object, null for a plain object identifier.
     */
    public MibType getType()
    {
        return type;
    }
}
