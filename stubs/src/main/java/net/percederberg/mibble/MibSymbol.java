/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

/**
 * A named symbol of a MIB.
 */
public abstract class MibSymbol
{
    private final String name;
    private final Mib mib;

    MibSymbol(String name, Mib mib)
    {
        this.name = name;
        this.mib = mib;
    }

    public String getName()
    {
        return name;
    }

    public Mib getMib()
    {
        return mib;
    }
}
