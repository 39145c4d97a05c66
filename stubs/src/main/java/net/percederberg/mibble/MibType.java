/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/**
 * A type of a MIB: the base of the kinds of types in the type package and of
 * SnmpObjectType.
 */
public class MibType
{
    private final MibTypeSymbol referenceSymbol;

    public MibType(MibTypeSymbol referenceSymbol)
    {
        this.referenceSymbol = referenceSymbol;
    }

    /**
     * @return the named type this type refers to, or null.
     */
    public MibTypeSymbol getReferenceSymbol()
    {
        return referenceSymbol;
    }
}
