/*
 * Stand-in for the mibble MIB parser (net.percederberg.mibble), which no
 * registry serves: only what MibbleLoader calls. MibLoader hands the parsing to
 * jsmiparser (org.jsmiparser:jsmiparser-api).
 */
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A loaded MIB module: its name and its symbols, in the order of the file.
 */
public class Mib
{
    private final String name;
    private final ArrayList symbols = new ArrayList();

    Mib(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Collection getAllSymbols()
    {
        return symbols;
    }

    void addSymbol(MibSymbol symbol)
    {
        symbols.add(symbol);
    }
}
