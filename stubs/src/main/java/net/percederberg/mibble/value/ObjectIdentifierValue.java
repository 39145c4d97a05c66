/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble.value;

/**
 * An object identifier as a chain of arcs: this arc and its parent.
 */
public class ObjectIdentifierValue
{
    /**
     * No toString here, unlike mibble's dotted form such as 1.3.6.1.
     */
    private final ObjectIdentifierValue parent;
    private final int value;

    private ObjectIdentifierValue(ObjectIdentifierValue parent, int value)
    {
        this.parent = parent;
        this.value = value;
    }

    /**
     * @return the chain of the arcs, the last arc first.
     */
    public static ObjectIdentifierValue of(int[] arcs)
    {
        ObjectIdentifierValue oid = null;
        for (int i = 0; i < arcs.length; i++)
            oid = new ObjectIdentifierValue(oid, arcs[i]);
        return oid;
    }

    public ObjectIdentifierValue getParent()
    {
        return parent;
    }

    public int getValue()
    {
        return value;
    }
}
